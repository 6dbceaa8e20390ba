/*
 * Reads a HAL session resource once, at construction: the href of its xrtv:playbackuri link
 * becomes the playback URI, and SessionConstraints turns the resource into a constraints Bundle.
 * Both values are then returned by the getters.
 */
package fi.lanrovia.hbx.api.client.tv.model;

import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints;

/**
 * Encapsulation of the information required to setup a MediaPlayer for playback.
 * 
 */
public class PlaybackSession {

  private final String playbackUri;
  private final Bundle sessionConstraints;
  
  public PlaybackSession(ReadableRepresentation sessionResource) {
    super();
    Preconditions.checkNotNull(sessionResource);
    
    Link playbackUriLink = sessionResource.getLinkByRel("xrtv:playbackuri");
    // A resource lacking the xrtv:playbackuri link stops construction here with a
    // NullPointerException.
    Preconditions.checkNotNull(playbackUriLink);
    this.playbackUri = playbackUriLink.getHref();
    
    this.sessionConstraints = SessionConstraints.populateSessionConstraints(sessionResource);
  }
  
  public String getPlaybackUri() {
    return this.playbackUri;
  }
  
  public Bundle getSessionConstraints() {
    return this.sessionConstraints;
  }
  
}
