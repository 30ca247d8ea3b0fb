// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/** Builds toolbars and popup menus out of action groups; each action is updated before it is shown. */
public final class ActionManager {

    private static final ActionManager INSTANCE = new ActionManager();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public ActionToolbar createActionToolbar(String place, DefaultActionGroup group, boolean horizontal) {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        for (AnAction action : group.getChildren(null)) {
            if (action instanceof Separator) continue;
            AnActionEvent e = updated(action);
            AbstractButton button;
            if (action instanceof DefaultActionGroup && ((DefaultActionGroup) action).isPopup()) {
                JButton b = new JButton();
                b.addActionListener(ev -> {
                    JPopupMenu menu = createActionPopupMenu(place, (DefaultActionGroup) action).getComponent();
                    b.setComponentPopupMenu(menu);
                    menu.show(b, 0, b.getHeight());
                });
                b.setComponentPopupMenu(createActionPopupMenu(place, (DefaultActionGroup) action).getComponent());
                button = b;
            } else if (action instanceof ToggleAction) {
                ToggleAction toggle = (ToggleAction) action;
                JToggleButton b = new JToggleButton();
                b.setSelected(toggle.isSelected(e));
                b.addActionListener(ev -> {
                    toggle.actionPerformed(updated(action));
                    b.setSelected(toggle.isSelected(e));
                });
                button = b;
            } else {
                button = new JButton();
                button.addActionListener(ev -> action.actionPerformed(updated(action)));
            }
            button.setText(e.getPresentation().getText());
            button.setMargin(new Insets(2, 6, 2, 6));
            button.setToolTipText(e.getPresentation().getDescription());
            bar.add(button);
        }
        return new ActionToolbar(bar);
    }

    public ActionPopupMenu createActionPopupMenu(String place, DefaultActionGroup group) {
        JPopupMenu menu = new JPopupMenu();
        fill(menu, group);
        return new ActionPopupMenu(menu);
    }

    private static void fill(JComponent menu, DefaultActionGroup group) {
        for (AnAction action : group.getChildren(null)) {
            if (action instanceof Separator) {
                if (menu instanceof JMenu) ((JMenu) menu).addSeparator();
                else ((JPopupMenu) menu).addSeparator();
                continue;
            }
            Presentation p = updated(action).getPresentation();
            JMenuItem item;
            if (action instanceof DefaultActionGroup && ((DefaultActionGroup) action).isPopup()) {
                item = new JMenu(p.getText());
                fill(item, (DefaultActionGroup) action);
            } else {
                item = new JMenuItem(p.getText(), p.getIcon());
                item.addActionListener(ev -> action.actionPerformed(updated(action)));
            }
            item.setToolTipText(p.getDescription());
            menu.add(item);
        }
    }

    private static AnActionEvent updated(AnAction action) {
        AnActionEvent e = new AnActionEvent(action.getTemplatePresentation());
        action.update(e);
        return e;
    }
}
