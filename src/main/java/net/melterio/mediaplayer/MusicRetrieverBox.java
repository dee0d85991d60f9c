/*
 * Declares Item, an empty nested static type with no state or behaviour.
 */
package net.melterio.mediaplayer;

/**
 * The service only declares a field of type Item, which it never fills.
 */
public class MusicRetrieverBox {

    public static class Item {
    }
}
