// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The icons the plug-in names: blank 16x16 placeholders. */
public final class AllIcons {

    private AllIcons() {
    }

    private static Icon blank() {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    public static final class General {
        /**
         * Every icon here is an identical blank image, unlike the platform's distinct artwork, so
         * nothing can tell icons apart.
         */
        public static final Icon Information = blank();
        public static final Icon GearPlain = blank();
        public static final Icon Filter = blank();
        public static final Icon ArrowRight = blank();
        public static final Icon ArrowDown = blank();
    }

    public static final class Actions {
        public static final Icon Refresh = blank();
        public static final Icon IntentionBulb = blank();
        public static final Icon Commit = blank();
        public static final Icon EditSource = blank();
        public static final Icon Find = blank();
        public static final Icon Copy = blank();
    }

    public static final class FileTypes {
        public static final Icon Archive = blank();
        public static final Icon Config = blank();
        public static final Icon Text = blank();
    }

    public static final class Nodes {
        public static final Icon Folder = blank();
    }
}
