/*
 * An empty final class that declares no fields, constructors or methods.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

public final class EmptyPlaceholder {
}
