/*
 * Shows the info dialog for one audio item without fetched metadata: it closes dialog 3, saves the
 * playlist state, starts the refresh animation, takes title and description from the item, blanks
 * artist, album, year and shoutcast, refreshes the list and opens dialog 2.
 */
package com.melnetra.baltimore98rockapp;

final class Audio120252$18 implements Runnable {
    
    final Audio120252 owner;
    
    private final AudioItem item;    
    
    Audio120252$18(Audio120252 owner, AudioItem item) {
        
        this.owner = owner;
        
        this.item = item;
    }
    
    @Override
    public final void run() {
        
    	// Close the dialog
    	
        owner.removeDialog(3);
        
        owner.savePlaylistState();
        
        // Clear the info apart from the description held in the playlist
        
        owner.startRefreshAnimation();
        
        owner.trackInfoTitle = item.title;
        
        owner.trackInfoArtist = "";
        
        owner.trackInfoAlbum = "";
        
        owner.trackInfoYear = "";
        
        owner.trackInfoShoutcast = "";
        
        owner.trackInfoDescription = item.description;
        
        owner.refreshList();
        
        // Show the info dialog
        
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
