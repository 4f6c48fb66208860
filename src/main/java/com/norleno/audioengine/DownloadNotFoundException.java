package com.norleno.audioengine;

/**
 * <code>DownloadNotFoundException</code> is an <code>Exception</code> subclass
 * describing a content id for which no download was found.
 *
 */
public class DownloadNotFoundException extends Exception {

	/**
	 * The id shown in the message. It is "unknown" when none is given.
	 */
	private String mContentId;

    /**
     * Constructor.
     */
	public DownloadNotFoundException() {
		mContentId = "unknown";
	}

    /**
     * Constructor.
     *
     * @param contentId The id that was not found
     */
	public DownloadNotFoundException(String contentId) {
		mContentId = contentId;
	}

	@Override
	public String getMessage() {
		// For id "abc" the message is: No download found for id 'abc'.
		StringBuffer buffer = new StringBuffer();
		buffer.append("No download found for id '").append(mContentId).append("'.");

		return buffer.toString();
	}
}
