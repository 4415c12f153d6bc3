package io;

import java.io.Serializable;

/** This is just a marker interface declaring that
 * implementing classes or interfaces are serializable. */
public interface SerializableMarker extends Serializable {
}
