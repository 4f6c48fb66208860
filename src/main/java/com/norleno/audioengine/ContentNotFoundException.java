package com.norleno.audioengine;

/**
 * 
 * Exception that indicates there was no content found based on the given content id.
 *
 */
public class ContentNotFoundException extends Exception {

  private String mContentId;
  
  /**
   * The message then reports the id as "unknown".
   */
  public ContentNotFoundException(){
    mContentId = "unknown";
  }
  
  public ContentNotFoundException(String contentId){
    mContentId = contentId;
  }
  
  /**
   * The message is built on each call. For example, id 42 gives "No content found for id '42'."
   */
  @Override
  public String getMessage(){
    StringBuffer returnString = new StringBuffer();
    returnString.append("No content found for id '").append(mContentId).append("'.");
    return returnString.toString();
  }
}
