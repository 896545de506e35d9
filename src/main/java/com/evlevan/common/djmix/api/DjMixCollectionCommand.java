package com.evlevan.common.djmix.api;

/**
 * Collection command handle of the DjMix session. Callers only use it as the type that
 * MixSession.collectionCommand() returns.
 */
public class DjMixCollectionCommand {
}
