/*
 * Empty Serializable base, so that every model extending it is serializable.
 */
package com.rscja.ht.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
}
