/*
 * Declares a publication's title, abstract, date and authors; its Utils class builds an HTML link
 * that searches Google Scholar for the title.
 */
package com.nordedex.geneious.publicapi.documents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public interface Publication extends com.nordedex.geneious.publicapi.documents.types.PublicationDocument {

    public String getAbstract();

    public String getTitle();

    public Date getPublicationDate();

    public List<String> getAuthors();

	public static class Utils {

		public static String getGoogleScholarLinkHTML(Publication publication, String linkText) {
			try{
				// The title is URL-encoded as UTF-8, which every Java platform supports, so the
				// catch branch is not expected to run; if it did, it asserts and returns null.
				String title = URLEncoder.encode(publication.getTitle(), "UTF-8");
                String PREFIX = "http://scholar.google.com/scholar?as_epq=";
                String POSTFIX = "&as_occt=title"; // match in the title only
                StringBuilder buffer = new StringBuilder();
				buffer.append("<a href=\"");
				buffer.append(PREFIX).append(title).append(POSTFIX);
				buffer.append("\">").append(linkText).append("</a>");
				return buffer.toString();
			} catch (UnsupportedEncodingException e){
				assert false;
				return null;
			}
		}
	}


}
