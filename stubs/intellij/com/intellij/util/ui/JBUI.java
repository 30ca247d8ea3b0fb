// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.util.ui;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class JBUI {

    private JBUI() {
    }

    public static Insets insets(int topBottom, int leftRight) {
        return new Insets(topBottom, leftRight, topBottom, leftRight);
    }

    public static final class Borders {

        private Borders() {
        }

        public static Border empty(int offset) {
            return empty(offset, offset, offset, offset);
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return BorderFactory.createEmptyBorder(top, left, bottom, right);
        }

        public static Border emptyTop(int offset) {
            return empty(offset, 0, 0, 0);
        }
    }
}
