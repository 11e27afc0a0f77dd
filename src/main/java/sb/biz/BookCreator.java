/*
 * Builds new books for one user and makes several kinds of copies of existing books. Each copy
 * method clones or copies a Selnovik and rewrites its BookMetadata with this user and the version
 * string given to the constructor. Only the derivative copy also strips content the user may not
 * reuse, walking pages, groups and repeat patterns. create assembles a booklet of cover and
 * content pages, applies the user's saved defaults, and falls back to the given layout. A static
 * counter, shared by all instances, numbers the default titles.
 */
package sb.biz;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.LanguageInfo;
import sb.model.Layout;
import sb.model.ObjectPermission;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.ui.surface.MotifDecoration;
import sb.util.IdGen;
import sb.util.bundle.LocaleBundle;

public class BookCreator {

	/**
	 * Shared by every instance and appended to each new book's default title; it starts at 1, so
	 * the first book built gets the suffix 1.
	 */
	private static int bookCount = 1;
	private String softwareVersion;
	private SelnovikUser user;

	public static final Color frontBackColor = MotifDecoration.getMotifColor(MotifDecoration.getMotifName());
	/**
	 * Decimal string of the packed ARGB int from getRGB, e.g. Color.BLUE gives 0xFF0000FF, stored
	 * as "-16776961".
	 */
	public static final String frontBackColorString = Integer.toString(frontBackColor.getRGB());
	public static final String blueColorString = Integer.toString(Color.BLUE.getRGB());
	public static final String grayColorString = Integer.toString(Color.GRAY.getRGB());

	/**
	 * softwareVersion is written into the metadata of every created or copied book, and create
	 * throws if it is null.
	 */
	public BookCreator(SelnovikUser user, String softwareVersion) {
		this.user = user;
		this.softwareVersion = softwareVersion;
	}

	/**
	 * Returns a derivative copy of a book, without the thingies the user may not reuse.
	 */
	public Selnovik copyToDerivativeVersion(Selnovik origSelnovik, String title) {
        //create a copy;
		Selnovik derSelnovik = origSelnovik.createCopy();
		// Runs on the copy, so the restricted thingies are removed or emptied in derSelnovik's
		// booklets before its metadata is rewritten.
		removeCannotUseThingies(derSelnovik);
		BookMetadata derMetadata = derSelnovik.getBookMetadata();
		if (DrmManager.isEditable(origSelnovik.getBookMetadata())) {
			derMetadata.clearDerived();
			// derivative has creator's own copyright
			derMetadata.setCopyrightAddress(user.getParameter("copyright_address"));
			derMetadata.setCopyrightEmail(user.getParameter("copyright_email"));
			derMetadata.setCopyrightHolder(user.getParameter("copyright_holder"));
			derMetadata.setCopyrightUrl(user.getParameter("copyright_url"));
			derMetadata.setCopyrightYear(user.getParameter("copyright_year"));
		}

		// Parent is the original while prime is inherited from the original's prime, so a chain of
		// derivatives keeps pointing at the same prime.
		derMetadata.setParentBookMetadata(origSelnovik.getBookMetadata());
		derMetadata.setPrimeBookMetadata(origSelnovik.getBookMetadata().getPrimeBookMetadata());
		derMetadata.setResourceEdition(false);
		derMetadata.setPublishedDate(null);
		derMetadata.setTitle(title);
		derMetadata.setSoftwareVersion(softwareVersion);
		// keep the original owner
		derMetadata.setOwnerHashId(origSelnovik.getBookMetadata().getOwnerHashId());
		derMetadata.setOwnerUserCode(origSelnovik.getBookMetadata().getOwnerUserCode());
		derMetadata.setCreatorUserCode(user.getUserCode());
		derSelnovik.titleUpdated();
		origSelnovik.setClean();
		return derSelnovik;
	}

	/**
	 * Returns a clone of a book as a new prime version owned by the user.
	 */
	public Selnovik copyToPrimeVersion(Selnovik origSelnovik, String title) {
		// Unlike the derivative copy, nothing is stripped here; the parent is cleared and prime
		// points at the clone's own metadata, so the result starts a new chain.
		Selnovik result = origSelnovik.getClone();
		result.getBookMetadata().setCreatorUserCode(user.getUserCode());
		result.getBookMetadata().setTitle(title);
		result.getBookMetadata().setParentBookMetadata(null);
		result.getBookMetadata().setPrimeBookMetadata(result.getBookMetadata());
		result.getBookMetadata().setPublishedDate(null);
		result.getBookMetadata().setSoftwareVersion(softwareVersion);
		result.getBookMetadata().setOwner(user);
		result.getBookMetadata().setResourceEdition(true);
		result.titleUpdated();
		
		return result;
	}
	/**
	 * Returns a clone of a book as a proof of the original.
	 */
	public Selnovik copyToDraftVersion(Selnovik origSelnovik) {
		
		// Title, parent and published date stay as cloned; the link back is the original's book
		// code in proofOf.
		Selnovik result = origSelnovik.getClone();
		result.getBookMetadata().setProofOf(origSelnovik.getBookCode());
		result.getBookMetadata().setCreatorUserCode(user.getUserCode());
		result.getBookMetadata().setSoftwareVersion(softwareVersion);
		result.getBookMetadata().setOwner(user);
		result.getBookMetadata().setPrimeBookMetadata(origSelnovik.getBookMetadata().getPrimeBookMetadata());
		return result;
	}

	/**
	 * Returns a clone of a book with a new title, owned by the user.
	 */
	public Selnovik cloneDerivativeVersion(Selnovik origSelnovik, String title) {
		// Thingies are not filtered, and parent and prime metadata stay as cloned; only creator,
		// title, date, version and owner change.
		Selnovik copySelnovik = origSelnovik.getClone();
		copySelnovik.getBookMetadata().setCreatorUserCode(user.getUserCode());
		copySelnovik.getBookMetadata().setTitle(title);
		copySelnovik.getBookMetadata().setPublishedDate(null);
		copySelnovik.getBookMetadata().setSoftwareVersion(softwareVersion);
		copySelnovik.getBookMetadata().setOwner(user);
		copySelnovik.titleUpdated();
		
		return copySelnovik;
	}

	/**
	 * Creates book and its content
	 */
	public Selnovik create(Locale locale, int numberOfPages, LanguageInfo languageInfo, Layout layout) {
		if (locale == null)
			throw new IllegalArgumentException("locale cannot be null");
		if (softwareVersion == null)
			throw new IllegalStateException("software version must be set with setSoftwareVersion()");
		// The default title is the localized text followed by the counter, e.g. with bookCount 3
		// the suffix is "3".
		String defaultTitle = LocaleBundle.loadText("btn.BookTitle.Title") + bookCount;

		BookMetadata bookMetadata = new BookMetadata(IdGen.book());

		// we are the creator
		bookMetadata.setCreatorUserCode(user.getUserCode());
		bookMetadata.setLanguageInfo(languageInfo);
		bookMetadata.setSoftwareVersion(softwareVersion);

		bookMetadata.setTitle(defaultTitle);
		// we are the copyright holder
		bookMetadata.setCopyrightAddress(user.getParameter("copyright_address"));
		bookMetadata.setCopyrightEmail(user.getParameter("copyright_email"));
		bookMetadata.setCopyrightHolder(user.getParameter("copyright_holder"));
		bookMetadata.setCopyrightUrl(user.getParameter("copyright_url"));
		bookMetadata.setCopyrightYear(user.getParameter("copyright_year"));
		
		bookMetadata.setResourceEdition(true);
		//set owner
		bookMetadata.setOwner(user);

		Selnovik selnovik = new Selnovik(bookMetadata);

		// create pages
		Booklet content = new Booklet(selnovik, BookletType.BOOK);

		// Covers are numbered -1, inside covers 0, content pages 1 to numberOfPages. With
		// numberOfPages 4 the content pages are 1, then 2 and 3 from the loop, then 4, for 7 pages
		// in all. With 1 or less the loop does not run, so two content pages are still added, e.g.
		// both numbered 1.
		Page page;
		// 1 - front cover
		page = new Page(IdGen.page(), PageType.FRONT_COVER, -1);
		content.addPage(page);
		// 2- inside front cover;
		page = new Page(IdGen.page(), PageType.INSIDE_FRONT_COVER, 0);
		content.addPage(page);
		// 3- 1st right
		page = new Page(IdGen.page(), PageType.CONTENT_PAGE, 1);
		content.addPage(page);
		Page eastpage = page;

		// add the remaining content pages
		for (int i = 2; i < numberOfPages; i++) {
			page = new Page(IdGen.page(), PageType.CONTENT_PAGE, i);
			content.addPage(page);
		}

		page = new Page(IdGen.page(), PageType.CONTENT_PAGE, numberOfPages);
		content.addPage(page);

		page = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);
		content.addPage(page);
		page = new Page(IdGen.page(), PageType.BACK_COVER, -1);
		content.addPage(page);
		
		// Content must be attached before setUsersDefaultParams, which reads it back.
		selnovik.setContent(content);
		// This must follow setContent(), because it reads the booklet back through
		// selnovik.getContent().
		setUsersDefaultParams(selnovik);
	    // The layout is still null when there is no user or the user's layout is null; then the
	    // given layout is used with common margins, overriding any margins set from the user's
	    // parameters.
	    if (selnovik.getBookMetadata().getLayout() == null) {
			// no layout from the user, use the given one
	    	content.getSelnoVik().getBookMetadata().setLayout(layout);
			content.setEnableCommonMargin(true);

			setMargins(content, layout);
	    }
		

		
		// Advanced only after a book is built, so an exception above leaves the count unchanged.
		bookCount++;

		return selnovik;
	}

	/**
	 * Layout left margin maps to outside and right to inside; each value is cast to float.
	 */
	private void setMargins(Booklet content, Layout layout) {
		content.setTopMargin((float) layout.getDefaultTopMargin());
		content.setOutsideMargin((float) layout.getDefaultLeftMargin());
		content.setBottomMargin((float) layout.getDefaultBottomMargin());
		content.setInsideMargin((float) layout.getDefaultRightMargin());
	}
	
	/**
	 * Always six pages with content pages 1 and 2, independent of the user and of instance state.
	 */
	public static Booklet createStudyguide(Selnovik selnovik) {
		Booklet studyguide = new Booklet(selnovik, BookletType.SG);
		Page page;
		// 1 - front cover
		page = new Page(IdGen.page(), PageType.FRONT_COVER, -1);
		studyguide.addPage(page);
		// 2- inside front cover;
		page = new Page(IdGen.page(), PageType.INSIDE_FRONT_COVER, 0);
		studyguide.addPage(page);
		// 3- 1st right
		page = new Page(IdGen.page(), PageType.CONTENT_PAGE, 1);
		studyguide.addPage(page);

		page = new Page(IdGen.page(), PageType.CONTENT_PAGE, 2);
		studyguide.addPage(page);
		
		page = new Page(IdGen.page(), PageType.INSIDE_BACK_COVER, 0);
		studyguide.addPage(page);
		page = new Page(IdGen.page(), PageType.BACK_COVER, -1);
		studyguide.addPage(page);
		
		return studyguide;
	}
	
	/**
	 * With no user nothing is set. The metric and common-margin flags are true only when the
	 * parameter is exactly "Y".
	 */
	private void setUsersDefaultParams(Selnovik selnovik) {
		Booklet content = selnovik.getContent();
		if (user != null) {
			//set layout 
			selnovik.getBookMetadata().setLayout(user.getLayout());
			//set default options
			content.setMetric(user.getParameter("metric").equals("Y"));
			// set default margins
			content.setEnableCommonMargin(user.getParameter("common_margin").equals("Y"));
			if (! content.isEnableCommonMargin()) {

				// Margins are parsed from the user's strings, e.g. "2.5" gives 2.5f; a non-numeric
				// value makes Float.parseFloat throw NumberFormatException.
				content.setTopMargin(Float.parseFloat(user.getParameter("top_margin")));
				content.setBottomMargin(Float.parseFloat(user.getParameter("bottom_margin")));
				content.setInsideMargin(Float.parseFloat(user.getParameter("inside_margin")));
				content.setOutsideMargin(Float.parseFloat(user.getParameter("outside_margin")));

			} else {
				// common margins come from the layout
				Layout layout = selnovik.getBookMetadata().getLayout();
				if (layout != null) {
					setMargins(content, layout);
				}
			}
		}
	}

	//recursively removes cannot use thingie
	protected void removeCannotUseThingies(Selnovik b) {
		// Main content is handled first, then the study guide if present; within each booklet,
		// page thingies come before repeat-pattern thingies.
		removeCannotUseThingies(b.getContent());
		removeCannotUseRepeatPatterns(b.getContent());

		if (b.getStudyGuide() != null) {
			removeCannotUseThingies(b.getStudyGuide());
			removeCannotUseRepeatPatterns(b.getStudyGuide());
		}
	}

	private void removeCannotUseRepeatPatterns(Booklet booklet) {
		for (ThingyRepeatPattern pattern : booklet.getThingyRepeatPatterns()) {
			Thingy thingy = pattern.getThingy();
			removeIfCannotUse(thingy);
		}
	}

	/**
	 * Groups are never removed themselves, only searched. A restricted non-group thingy is removed
	 * when it is a GraphicsThingy and emptied otherwise.
	 */
	private void removeIfCannotUse(Thingy thingy) {
		if (thingy instanceof GroupThingy) {
			removeCannotUseThingiesInGroup((GroupThingy) thingy);
		} else if (isCannotUse(thingy)) {
			if (thingy instanceof GraphicsThingy) {
				//remove all graphics thingie
				removeThingy(thingy);
			} else {
				//for all others empty thngie
				emptyThingy(thingy);
			}
		}
	}

	private boolean isCannotUse(Thingy thingy) {
		// Both conditions must hold: the thingy forbids derivatives and DrmManager reports no
		// ownership.
		return thingy.getUsagePermission().isNoDerivative() && (!DrmManager.hasOwnership(thingy));
	}

	private void removeCannotUseThingies(Booklet booklet) {
		for (Page page : booklet.getPages()) {
			// Iterating a copy lets removeThingy take thingies off the page without disturbing the
			// loop.
			List<Thingy> copy = new LinkedList<Thingy>(page.getThingies());

			for (Thingy thingy : copy) {
				removeIfCannotUse(thingy);
			}
		}
	}

	private void removeThingy(Thingy thingy) {
		// Detaches from the first non-null parent, checked in the order page, group, repeat
		// pattern. For a repeat pattern the whole pattern is dropped from its booklet; with no
		// parent nothing happens.
		if (thingy.getPage() != null) {
			thingy.getPage().removeThingy(thingy);
		} else if (thingy.getGroupThingy() != null) {
			thingy.getGroupThingy().removeGroupMember(thingy);
		} else if (thingy.getThingyRepeatPattern() != null) {
			thingy.getThingyRepeatPattern().getBooklet().removeRepeatPattern(thingy.getThingyRepeatPattern());
		}
	}

	private void removeCannotUseThingiesInGroup(GroupThingy groupThingy) {
		// Nested groups recurse directly; every other member goes through the same remove-or-empty
		// rule.
		for (Thingy thingy : groupThingy.getGroupMembers()) {
			if (thingy instanceof GroupThingy) {
				removeCannotUseThingiesInGroup((GroupThingy) thingy);
			} else {
				removeIfCannotUse(thingy);
			}
		}
	}

	protected static void emptyThingy(Thingy thingy) {
		// The emptied thingy stays in place but becomes public with its data, hash and metadata
		// cleared; the byte[] cast selects the setData overload for null.
		thingy.setUsagePermission(ObjectPermission.PUBLIC);
		thingy.setData((byte[]) null);
		thingy.setDataHash(null);
		thingy.getThingyMetadata().clear();
	}

}
