package sb.ui.cutpaste;

import javax.swing.undo.UndoableEdit;

import sb.editor.comp.PageItemComponent;

/**
 * Cut result. This is a helper result holder for cut and copy operations, which return a list of
 * CutResult objects used afterwards to update the editor. One cut result corresponds to an
 * appropriate corresponding object - PageItem or group of page objects or page item text.
 */
public class CutResult {

  /**
   * Corresponding PageItemComponent associated with the cut operation (either with copy or cut).
   */
  private PageItemComponent component;

  /**
   * Is it necessary to refresh text items.
   */
  private boolean refreshTextItems;

  /**
   * Flag (meaning relevant to cut) indicating whether corresponding composite has been removed. Is
   * meaningless for copy or copy partial result.
   */
  private boolean removed;

  /**
   * Flag indicating whether corresponding PageItem is a repeater.
   */
  private boolean repeater;

  /**
   * Edit associated with the cut result. Usually this could be the case of partial cut for text
   * items' text partial cut or copy.
   */
  private UndoableEdit edit;

  /**
   * Create cut result. Cut result does not distinguish between cut or copy result, and might
   * equally be used for either case.
   *
   * @param _refreshTextItems whether corresponding results in text items update.
   * @param _removed whether this result corresponds to removed PageItem.
   * @param _repeater whether the corresponding PageItem is a repeater.
   * @param _sic corresponding PageItemComponent to copy or cut.
   */
  protected CutResult(boolean _refreshTextItems, boolean _removed, boolean _repeater, PageItemComponent _sic) {
    // Setters are used so that any override in a subclass also applies to the initial values.
    setRefreshTextItems(_refreshTextItems);
    setRemoved(_removed);
    setRepeater(_repeater);
    setComponent(_sic);
  }

  /**
   * Get associated PageItemComponent.
   *
   * @return corresponding PageItemComponent
   */
  public PageItemComponent getComponent() {
    // May be null when no component is associated with this result.
    return component;
  }

  /**
   * Set associated PageItemComponent.
   *
   * @param _component associated PageItemComponent.
   */
  public void setComponent(PageItemComponent _component) {
    component = _component;
  }

  /**
   * Get whether it is necessary to refresh text items.
   *
   * @return true if necessary to refresh text items; false, otherwise.
   */
  public boolean isRefreshTextItems() {
    return refreshTextItems;
  }

  /**
   * Set is refresh text items.
   *
   * @param _refreshTextItems whether it is necessary to refresh text items.
   */
  public void setRefreshTextItems(boolean _refreshTextItems) {
    refreshTextItems = _refreshTextItems;
  }

  /**
   * Get removed flag.
   *
   * @return true if the associated PageItemComponent has been removed.
   */
  public boolean isRemoved() {
    return removed;
  }

  /**
   * Set removed flag indicating whether associated PageItemComponent has been removed as result of
   * cut operation.
   *
   * @param _removed whether the PageItemComponent has been removed.
   */
  public void setRemoved(boolean _removed) {
    removed = _removed;
  }

  /**
   * Check whether corresponding component is a repeater.
   *
   * @return true if repeater.
   */
  public boolean isRepeater() {
    return repeater;
  }

  /**
   * Set flag indicating whether corresponding PageItem is repeater.
   *
   * @param _repeater whether the PageItem is repeater.
   */
  public void setRepeater(boolean _repeater) {
    repeater = _repeater;
  }

  /**
   * Get associated edit.
   *
   * @return associated edit
   */
  public UndoableEdit getEdit() {
    return edit;
  }

  /**
   * Set associated edit.
   *
   * @param _edit corresponding edit.
   */
  public void setEdit(UndoableEdit _edit) {
    edit = _edit;
  }

  /**
   * Returns a string representation of the object with its hash code and flags.
   *
   * @return a string representation of the object.
   */
  @Override
  public String toString() {
    // The edit is left out of this text; only the flags and the component are shown.
    StringBuffer buf = new StringBuffer();
    buf.append("CutResult");
    buf.append('@');
    buf.append(Integer.toHexString(hashCode()));
    buf.append('{');
    buf.append("refreshTextItems=").append(refreshTextItems);
    buf.append(",component=").append(component);
    buf.append(",removed=").append(removed);
    buf.append(",repeater=").append(repeater);
    buf.append('}');
    return buf.toString();
  }
}
