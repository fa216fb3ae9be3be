package edu.lorvero.sss.astronomy;

/** Circular polarization products a correlator can form. */
public enum StokesParameter
  {
  /**
   * Each pair names the two circular polarizations, left or right, that are correlated.
   */
  LL, LR, RL, RR
  }
