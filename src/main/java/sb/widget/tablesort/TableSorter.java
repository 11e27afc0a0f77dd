/*
 * Shows a wrapped table model through an index array: rows[i] is the model row shown at view row
 * i. sort() rebuilds that array when the wrapped model changes, when the model is replaced, and on
 * a header click. Cell reads, writes and editability map the view row through the array, while
 * column calls pass straight through. A header passed to setTableHeader chooses the sort column
 * and direction; until a header is clicked, rows keep model order.
 */
package sb.widget.tablesort;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Shows the rows of another table model sorted by one column. A click on a header sorts by its
 * column, a second click reverses the order. Row indexes of this model are view indexes.
 */
public class TableSorter extends AbstractTableModel {

	private TableModel model;
	/**
	 * Filled by the sort() call in the constructor. Its length is the row count this model
	 * reports.
	 */
	private Integer[] rows = new Integer[0];
	/**
	 * -1 means unsorted, so sort() leaves the rows in model order.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;

	private final TableModelListener modelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			// Resorting before firing makes the view rows match the changed model before listeners
			// read them. A header-row event is passed on as a structure change.
			sort();
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				fireTableStructureChanged();
			} else {
				fireTableDataChanged();
			}
		}
	};

	private final MouseAdapter headerListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			JTableHeader header = (JTableHeader) e.getSource();
			int viewColumn = header.columnAtPoint(e.getPoint());
			if (viewColumn < 0) {
				return;
			}
			int column = header.getTable().convertColumnIndexToModel(viewColumn);
			// Example: a first click on column 2 sorts ascending, a second click on column 2 sorts
			// descending, and a click on another column starts ascending again.
			ascending = column != sortColumn || !ascending;
			sortColumn = column;
			sort();
			// Updates every row, because any row may have moved. With no rows it still names row
			// 0.
			fireTableRowsUpdated(0, Math.max(0, getRowCount() - 1));
		}
	};

	public TableSorter(TableModel model) {
		setTableModel(model);
	}

	public void setTableModel(TableModel newModel) {
		if (model != null) {
			model.removeTableModelListener(modelListener);
		}
		model = newModel;
		model.addTableModelListener(modelListener);
		sort();
		fireTableStructureChanged();
	}

	public void setTableHeader(JTableHeader header) {
		// Removing first stops a header set twice from getting two listeners. Two listeners would
		// toggle twice per click and leave the direction unchanged.
		header.removeMouseListener(headerListener);
		header.addMouseListener(headerListener);
	}

	private void sort() {
		rows = new Integer[model.getRowCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = i;
		}
		// A column index past the model's columns, for example after a structure change, also
		// leaves model order.
		if (sortColumn < 0 || sortColumn >= model.getColumnCount()) {
			return;
		}
		Arrays.sort(rows, new Comparator<Integer>() {
			@SuppressWarnings("unchecked")
			public int compare(Integer r1, Integer r2) {
				Object o1 = model.getValueAt(r1, sortColumn);
				Object o2 = model.getValueAt(r2, sortColumn);
				int result;
				// In ascending order, nulls come before every non-null value.
				if (o1 == null || o2 == null) {
					result = o1 == null ? (o2 == null ? 0 : -1) : 1;
				} else if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) {
					result = ((Comparable<Object>) o1).compareTo(o2);
				} else {
					result = o1.toString().compareToIgnoreCase(o2.toString());
				}
				// Negating after all three branches reverses nulls too, so a descending sort puts
				// them last.
				return ascending ? result : -result;
			}
		});
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(rows[row], column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(rows[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, rows[row], column);
	}
}
