package sb.wizard;

/**
 * Callbacks JWizard makes on each registered listener: canMoveToPage can veto a page change by
 * returning false, and the rest are notifications.
 */
public interface WizardListener
{
    public void finish();
    public void cancel();
    public void pageAdded(JWizard wizard,int pageIndex,PageInfo page);
    public void pageRemoved(JWizard wizard,int pageIndex,PageInfo page);
    public void moveToPage(JWizard wizard,int sourcePageIndex,int destPageIndex);
    public void helpPage(JWizard wizard,int pageIndex);
    public boolean canMoveToPage(JWizard wizard,int sourcePageIndex,int destPageIndex);
}
