package com.welrozo.utilities.commons;

/**
 * Held by PostReaderValidator, which never calls it.
 */
public class SimpleEvaluator
{
}
