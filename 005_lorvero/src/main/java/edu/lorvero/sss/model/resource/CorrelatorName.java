package edu.lorvero.sss.model.resource;

/** The correlators a resource can use. */
public enum CorrelatorName
  {
  /**
   * Resource.getBackend returns a backend only for this constant.
   */
  WIDAR
  }
