package org.branora.agent;

/**
 * Static R stub.
 */
public final class R {
    private R() {}
}
