package sb.ui.editor.patternview;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import sb.model.Page;
import sb.model.PageItem;

/**
 * The Class PageItemCallback allows us to dynamically replace the position
 * values on a page item without affecting the original object.
 *
 */
public class PageItemCallback implements MethodInterceptor {

	/** The proxied page item. */
	private PageItem proxiedPageItem;

	/** The constructed. */
	private boolean constructed;

	/** The y position. */
	private float y;

	/** The height. */
	private float height;

	/**
	 * A place to store the artificial width of any page item we encounter in
	 * the pattern view.
	 */
	private float width;

	/** The x position. */
	private float x;

	/** A place to store a replacement page for the proxied page item. */
	private Page page;

	/**
	 * Instantiates a new page item callback.
	 *
	 * @param pageItem
	 *            the page item
	 */
	public PageItemCallback(final PageItem pageItem) {
		this.proxiedPageItem = pageItem;
	}

	/**
	 * See {@link net.sf.cglib.proxy.MethodInterceptor#intercept(java.lang.Object, java.lang.reflect.Method, java.lang.Object[], net.sf.cglib.proxy.MethodProxy)}.
	 */
	public Object intercept(final Object object, final Method method, final Object[] objects, final MethodProxy methodProxy) throws Throwable {
		// Calls made while the proxy's superclass constructor runs return null, before the
		// callback is armed and before the fields are set.
		if (!constructed) {
			return null;
		}

		Object returnValue = null;

		// Geometry and page are kept only on the proxy, so the layout never writes positions back
		// into the proxied item.
		if (method.getName().equals("getHeight")) {
			returnValue = height;
		} else if (method.getName().equals("setHeight")) {
			height = (Float) objects[0];
		} else if (method.getName().equals("getWidth")) {
			returnValue = width;
		} else if (method.getName().equals("setWidth")) {
			width = (Float) objects[0];
		} else if (method.getName().equals("getY")) {
			returnValue = y;
		} else if (method.getName().equals("setY")) {
			y = (Float) objects[0];
		} else if (method.getName().equals("getX")) {
			returnValue = x;
		} else if (method.getName().equals("setX")) {
			x = (Float) objects[0];
		} else if (method.getName().equals("getPage")) {
			// first check if set
			returnValue = ((page == null) ? proxiedPageItem.getPage() : page);
		} else if (method.getName().equals("setPage")) {
			page = (Page) objects[0];
		} else if (method.getName().equals("getBook")) {
			returnValue = proxiedPageItem.getBook();
		} else if (method.getName().equals("getProxiedObject")) {
			returnValue = proxiedPageItem;
		} else {
			// Any other method goes to the proxied item; reflection is used for inaccessible
			// methods, and accessibility is restored after the call.
			if (!method.isAccessible()) {
				method.setAccessible(true);
				returnValue = method.invoke(proxiedPageItem, objects);
				method.setAccessible(false);
			} else {
				returnValue = methodProxy.invoke(proxiedPageItem, objects);
			}
		}

		return returnValue;
	}

	/**
	 * Checks if is constructed.
	 *
	 * @return true, if is constructed
	 */
	public boolean isConstructed() {
		return constructed;
	}

	/**
	 * Sets the constructed.
	 *
	 * @param constructed
	 *            the new constructed
	 */
	public void setConstructed(final boolean constructed) {
		this.constructed = constructed;
	}
}
