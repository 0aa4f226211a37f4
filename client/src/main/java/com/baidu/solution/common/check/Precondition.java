package com.baidu.solution.common.check;

/**
 * Argument checks. Each returns its argument, so a check can stand inside an assignment or a call.
 */
public final class Precondition {

    private Precondition() {
    }

    /**
     * @throws NullPointerException if reference is null
     */
    public static <T>T notNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
