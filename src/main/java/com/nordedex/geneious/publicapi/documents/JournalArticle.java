/*
 * Describes a journal article's bibliographic details, and the nested Utils class renders an
 * author list and an HTML summary line from them.
 */
package com.nordedex.geneious.publicapi.documents;

import java.util.List;

public interface JournalArticle extends Publication, com.nordedex.geneious.publicapi.documents.types.JournalArticleDocument {

    public String getJournalTitle();

    public String getVolume();

    public int getStartPage();

    public int getEndPage();

    public String getPageCode();

    public String getPagesString();

    public int getPublicationYear();

    public String getAffiliation();

	public static class Utils {

		public static String getAuthorsString(List<String> authors) {
			if(authors == null || authors.size() == 0) return "";
			// Names are joined with commas and the last one with an ampersand, so [A, B, C] gives
			// "A, B & C" and a single name gives just that name; null or empty input gives an
			// empty string.
			String ah = authors.get(0);
			for(int i=1; i < authors.size(); i++) {
				String sep = (i+1 == authors.size()) ? " &": ",";
				ah += sep + " " + authors.get(i);
			}
			return ah;
		}

		public static String getSummary(JournalArticle article) {
			StringBuilder buffer = new StringBuilder();
			buffer.append(article.getTitle());
			buffer.append("<br>");
			buffer.append("<i>").append(getAuthorsString(article.getAuthors())).append("</i>");
			buffer.append("&nbsp;").append(article.getPublicationYear()).append("&nbsp;");
			buffer.append("<i>").append(article.getJournalTitle()).append("</i>&nbsp;");
			String volume = article.getVolume();
			// The volume is shown in bold only when it is present, and the pages only when they
			// are non-empty, prefixed with a colon.
			if(volume != null) {
				buffer.append("<b>").append(article.getVolume()).append("</b>&nbsp;");
			}
			String pageString = article.getPagesString();
			if(pageString != null && !pageString.equals("")) {
				buffer.append(":").append(pageString);
			}
			return buffer.toString();
		}
	}

}
