// Stand-in for the IntelliJ platform API (stubs/intellij), written from the plug-in's calls; not platform code.
package com.intellij.openapi.actionSystem;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/** Builds toolbars and popup menus out of action groups; each action is updated before it is shown, toolbar ones twice a second. */
public final class ActionManager {

    private static final ActionManager INSTANCE = new ActionManager();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Toolbar buttons here are plain Swing buttons that show the presentation's text and ignore
     * its icon, whereas the platform's toolbar buttons show the action's icon.
     */
    public ActionToolbar createActionToolbar(String place, DefaultActionGroup group, boolean horizontal) {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        Map<AbstractButton, AnAction> shown = new LinkedHashMap<>();
        for (AnAction action : group.getChildren(null)) {
            if (action instanceof Separator) continue;
            AbstractButton button;
            if (action instanceof DefaultActionGroup && ((DefaultActionGroup) action).isPopup()) {
                JButton b = new JButton();
                b.addActionListener(ev -> {
                    JPopupMenu menu = createActionPopupMenu(place, (DefaultActionGroup) action).getComponent();
                    b.setComponentPopupMenu(menu);
                    menu.show(b, 0, b.getHeight());
                });
                button = b;
            } else if (action instanceof ToggleAction) {
                ToggleAction toggle = (ToggleAction) action;
                JToggleButton b = new JToggleButton();
                b.addActionListener(ev -> {
                    toggle.actionPerformed(updated(action));
                    show(b, action);
                });
                button = b;
            } else {
                button = new JButton();
                button.addActionListener(ev -> action.actionPerformed(updated(action)));
            }
            button.setMargin(new Insets(2, 6, 2, 6));
            show(button, action);
            shown.put(button, action);
            bar.add(button);
        }
        // As in the IDE, the toolbar's actions are updated again and again, so the buttons follow changes
        // made elsewhere (a setting behind a toggle, say).
        new Timer(500, ev -> shown.forEach(ActionManager::show)).start();
        return new ActionToolbar(bar);
    }

    /** Updates the action and shows its text, description and toggle state on the button. */
    private static void show(AbstractButton button, AnAction action) {
        AnActionEvent e = updated(action);
        button.setText(e.getPresentation().getText());
        button.setToolTipText(e.getPresentation().getDescription());
        if (action instanceof ToggleAction) button.setSelected(((ToggleAction) action).isSelected(e));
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

    /**
     * Each update writes straight into the action's template presentation, so a change made for
     * one place shows in every place. The platform instead gives each event its own copy of the
     * template.
     */
    private static AnActionEvent updated(AnAction action) {
        AnActionEvent e = new AnActionEvent(action.getTemplatePresentation());
        action.update(e);
        return e;
    }
}
