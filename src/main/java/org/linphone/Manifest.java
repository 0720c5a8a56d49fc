/*
 * Exposes one custom permission name as a constant for code that references it.
 */
package org.linphone;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "eu.talkwave.android.permission.C2D_MESSAGE";
    }
}
