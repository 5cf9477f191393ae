package pro.caltalio.ota.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A flat button: a plain background and a thin border, both darker while the button is pressed
 * or under the mouse, and plain text. Text and icon are painted as usual, greyed out when disabled.
 */
public class BButtonUI extends BasicButtonUI {

	private static final Color BACKGROUND = new Color(232, 232, 232);
	private static final Color BORDER = new Color(160, 160, 160);

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		b.setFont(b.getFont().deriveFont(Font.PLAIN));
		b.setRolloverEnabled(true);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		final ButtonModel model = ((AbstractButton) c).getModel();
		final boolean active = model.isEnabled() && (model.isPressed() || model.isRollover());
		g.setColor(model.isPressed() ? BACKGROUND.darker() : active ? BACKGROUND.darker().brighter() : BACKGROUND);
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
		g.setColor(active ? BORDER.darker() : BORDER);
		g.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
		super.paint(g, c);
	}

}
