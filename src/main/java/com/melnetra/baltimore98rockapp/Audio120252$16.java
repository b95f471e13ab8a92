/*
 * Receives the result of a remote track-info request for one audio item: metadata goes to the
 * owner's showTrackInfo with that item.
 */
package com.melnetra.baltimore98rockapp;

// Internal class used for getting the track metadata
//
final class Audio120252$16 implements RemoteTrackInfoTask.LoadCallback {
    
    final Audio120252 owner;
    
    private final AudioItem item;
    
    Audio120252$16(Audio120252 owner, AudioItem item) {
        
        this.owner = owner;
        
        this.item = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        
    	owner.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String bufferString, int errorCode) {
        
        // Only codes -3 and -1 keep the raw buffer in the owner's lastBadHtml; any other code
        // leaves it unchanged.
        switch (errorCode) {
        
        case -3:
        case -1:
            owner.lastBadHtml = bufferString;
            break;
        }
    }
}
