package com.oblevan.services.utilities.csv;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * A combo box of check boxes, one a field, after a String placeholder as its first item. Choosing
 * a check box toggles its check mark.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JComboCheckBox
	extends JComboBox
{
	private static final long serialVersionUID = 67345465923L;

	public JComboCheckBox()
	{
		setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 67388423465923L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				if (value instanceof JCheckBox)
				{
					JCheckBox checkBox = (JCheckBox)value;
					checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
					checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
					return checkBox;
				}
				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A combo box fires an action event each time an item is chosen, the same one too.
				if (getSelectedItem() instanceof JCheckBox)
				{
					JCheckBox checkBox = (JCheckBox)getSelectedItem();
					checkBox.setSelected(!checkBox.isSelected());
				}
			}
		});
	}

	/**
	 * Returns the names of the checked fields, empty when none is checked.
	 */
	public List<String> getSelectedItems()
	{
		List<String> checkedFields = new ArrayList<String>();
		for (int i = 0; i < getItemCount(); i++)
		{
			if (getItemAt(i) instanceof JCheckBox && ((JCheckBox)getItemAt(i)).isSelected())
			{
				checkedFields.add(((JCheckBox)getItemAt(i)).getText());
			}
		}
		return checkedFields;
	}
}
