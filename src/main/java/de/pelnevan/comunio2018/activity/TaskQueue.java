package de.pelnevan.comunio2018.activity;

import de.pelnevan.comunio2018.CachedImage;

import java.util.LinkedList;

/**
 * Queue of images to load. next moves an item into pending until it is finished, and
 * containsImage checks both queued and pending items, so an image being loaded is still found.
 */
public class TaskQueue extends LinkedList<CachedImage> {
    private final LinkedList<CachedImage> pending;
    
    public TaskQueue() {
	pending = new LinkedList<CachedImage>();
    }
    
    public synchronized CachedImage next() {
	CachedImage img = poll();
	
	if (null != img) {
	    pending.offer(img);
	}
	return img;
    }
    
    /** The image taken by next is handled, so a later request for it loads it again. */
    public synchronized void finished(CachedImage img) {
	pending.remove(img);
    }
    
    public synchronized boolean containsImage(CachedImage img) {
	return img.containsUrl(this) || img.containsUrl(pending);
    }
    
    public synchronized boolean offerLimited(CachedImage img, int limit) {
	// Uses > rather than >=, so the queue can grow to limit + 1 items.
	if (this.size() > limit) { return false; }
	else {
	    this.offer(img);
	    return true;
	}
    }
}
