/*
 * Checks three widget behaviours. SLine2D's direction codes for horizontal, vertical and the two
 * diagonal lines. TabbedSplitPane's collapse and expand, which keeps the last divider location.
 * Header clicks sorting a SortedTable through TableSorter. click sizes the header and columns so
 * that a synthetic click at a column's middle maps to that column.
 */
package sb.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import sb.widget.tablesort.SortedTable;
import sb.widget.tablesort.TableSorter;

public class WidgetRulesTest {

	@Test
	public void lineDirectionsMatchTheStoredCodes() {
		// Screen y grows downward. The expected codes are 0 for horizontal and 1 for vertical, 8
		// for the line from top-left to bottom-right, and 2 for the line from top-right to
		// bottom-left.
		assertEquals(0, SLine2D.detectDirection(new Line2D.Float(0, 5, 10, 5)));
		assertEquals(1, SLine2D.detectDirection(new Line2D.Float(5, 0, 5, 10)));
		assertEquals(8, SLine2D.detectDirection(new Line2D.Float(0, 0, 10, 10)));
		assertEquals(2, SLine2D.detectDirection(new Line2D.Float(10, 0, 0, 10)));
	}

	@Test
	public void tabsExpandToTheirLastWidth() {
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Outline", new JPanel());
		tabs.addTab("Keywords", new JPanel());
		TabbedSplitPane pane = new TabbedSplitPane(tabs);
		pane.setExpanded(false);
		assertFalse(pane.isExpanded(0));

		tabs.setSelectedIndex(1);
		pane.setExpanded(true);
		// Only the selected tab, index 1, becomes expanded.
		assertTrue(pane.isExpanded(1));
		assertFalse(pane.isExpanded(0));
		pane.setDividerLocation(250);
		pane.setExpanded(false);
		// Collapsed, the divider sits at 38; expanding again restores the 250 set before
		// collapsing.
		assertEquals(38, pane.getDividerLocation());
		pane.setExpanded(true);
		assertEquals(250, pane.getDividerLocation());
	}

	@Test
	public void headerClicksSortAndReverseTheRows() {
		DefaultTableModel model = new DefaultTableModel(
				new Object[][] {{"b", 2}, {"c", 1}, {"a", 3}}, new Object[] {"Key", "Level"});
		TableSorter sorter = new TableSorter(model);
		JTable table = new SortedTable(sorter);
		sorter.setTableHeader(table.getTableHeader());
		// Before any click the sorter keeps the model's order.
		assertEquals("b", sorter.getValueAt(0, 0));

		click(table, 0);
		// The first click sorts ascending: b, c, a becomes a, b, c.
		assertEquals("a", sorter.getValueAt(0, 0));
		click(table, 0);
		// A second click on the same column reverses the order to c, b, a.
		assertEquals("c", sorter.getValueAt(0, 0));

		model.addRow(new Object[] {"d", 0});
		// The descending sort stays active after the model changes, so the new row d comes first.
		assertEquals("d", sorter.getValueAt(0, 0));
	}

	private static void click(JTable table, int column) {
		// The header is never laid out on screen, so it and its columns are sized by hand. With
		// columns 100 wide, x = column * 100 + 50 lands mid-column, for example 50 for column 0.
		table.getTableHeader().setSize(200, 20);
		table.getColumnModel().getColumn(0).setWidth(100);
		table.getColumnModel().getColumn(1).setWidth(100);
		int x = column * 100 + 50;
		table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(),
				MouseEvent.MOUSE_CLICKED, 0, 0, x, 10, 1, false));
	}
}
