// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/** A split pane: first component above (vertical) or left, second below or right, sized by a proportion. */
public class OnePixelSplitter extends JSplitPane {

    private float proportion;
    private boolean pending = true;

    /**
     * proportionKey is ignored here, while the platform saves the proportion under that key.
     */
    public OnePixelSplitter(boolean vertical, String proportionKey, float defaultProportion) {
        super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
        setDividerSize(3);
        setProportion(defaultProportion);
    }

    public void setFirstComponent(JComponent component) {
        setLeftComponent(component);
    }

    public void setSecondComponent(JComponent component) {
        setRightComponent(component);
    }

    public void setProportion(float proportion) {
        this.proportion = proportion;
        setResizeWeight(proportion);
        pending = true;
        revalidate();
    }

    @Override
    public void doLayout() {
        int size = getOrientation() == VERTICAL_SPLIT ? getHeight() : getWidth();
        if (pending && size > 0) {
            pending = false;
            setDividerLocation((int) ((size - getDividerSize()) * proportion));
        }
        super.doLayout();
    }
}
