/*
 * Declares no methods; the record classes in this package implement it as a shared type.
 */
package com.zenbelio.connact.model;

public interface Model {
}
