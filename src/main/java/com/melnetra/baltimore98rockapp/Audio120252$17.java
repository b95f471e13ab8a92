/*
 * Handles fetched track info for one audio item: it closes dialog 3, saves the playlist state,
 * fills the owner's track-info fields and shows dialog 2. Title and description always come from
 * the item, while artist, album and year come from the track info.
 */
package com.melnetra.baltimore98rockapp;

// Internal callback class used for getting the track metadata
//
final class Audio120252$17 implements TrackInfoCallback {
    
    final Audio120252 owner;
    
    private final AudioItem item;
    
    Audio120252$17(Audio120252 owner, AudioItem item) {
        
        this.owner = owner;
        
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        
    	// Close the dialog
    	
        owner.removeDialog(3);
        
        owner.savePlaylistState();
        
        // Show the metadata
        
        owner.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
            
            owner.trackInfoArtist = trackInfo.artist;
            
            owner.trackInfoAlbum = trackInfo.album;
            
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            
            // A null result blanks artist, album and year, so values left from a previously shown
            // track are not displayed.
            owner.trackInfoArtist = "";
            
            owner.trackInfoAlbum = "";
            
            owner.trackInfoYear = "";
        }
        
        // The shoutcast field is cleared on every call along this path.
        owner.trackInfoShoutcast = "";
        
        // Show the description held in the playlist
        
        owner.trackInfoDescription = item.description;
        
        // The list is refreshed only after every field is set, and showingTrackInfo is set before
        // the dialog opens.
        owner.refreshList();
        
        // Show the info dialog
        
        owner.showingTrackInfo = true;
        
        owner.startRefreshAnimation();
        
        owner.showDialog(2);
    }
}
