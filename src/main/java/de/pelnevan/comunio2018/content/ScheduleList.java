package de.pelnevan.comunio2018.content;

import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.data.Matchday;

import java.util.ArrayList;

/**
 * Matchdays are kept in schedule order. previousId and nextId hold the neighbor ids,
 * as linkNeighbors sets them. The value 0 means unknown.
 */
public class ScheduleList extends ArrayList<Matchday> {
	// number of matchdays inserted in front of an existing entry
	private int frontCount = 0;
	
	public boolean dirty = false;
	public boolean locked = false;
	
	public int getFrontCount() { return frontCount; }

	public int indexOfId(int id) {
		for(int i = 0; i < size(); i++) {
			if(id == get(i).eventId) return i;
		}
		return -1;
	}	
	
	/**
	 * Insert matchday into ArrayList
	 * @param matchday new matchday to merge or add to the ArrayList
	 * @return index of item that was inserted or merged into
	 */
    public int insertEntry(Matchday matchday) {
		if(matchday == null) return -1;
		
		// If the list is empty, no sorting applies yet!
		if(this.isEmpty()) {
			this.add(matchday);
			return 0;
		}
		
		// first step, check if any matching id is found
		// if yes, merge
		for(int i = 0; i < this.size(); i++) {
			final Matchday m = this.get(i);
			FileLogger.log("PlayingSchedule", "iC " + m.eventId + " " + matchday.eventId);
			FileLogger.log("PlayingSchedule", "iP " + m.previousId + " " + matchday.previousId);
			FileLogger.log("PlayingSchedule", "iN " + m.nextId + " " + matchday.nextId);
			
			// Any nonzero match on id, previous id or next id counts as the same matchday.
			if((m.eventId != 0 && m.eventId == matchday.eventId)
					|| (m.previousId != 0 && m.previousId == matchday.previousId)
					|| (m.nextId != 0 && m.nextId == matchday.nextId)) {
				m.mergeFrom(matchday);
				FileLogger.log("PlayingSchedule", "Merging existing");
				return i;
			}
		}
		
		// second step, no merging occurred. Find correct position and insert
		for(int i = 0; i < this.size(); i++) {
			final Matchday m = this.get(i);
			// linear search for insert possibility
			if(m.nextId != 0 && m.nextId == matchday.eventId) {
				this.add(i+1, matchday);
				FileLogger.log("PlayingSchedule", "Merging add back");
				if(m.eventId == 0) m.eventId = matchday.previousId;
				return i+1;
			} else if(m.previousId != 0 && m.previousId == matchday.eventId) {
				this.add(i, matchday);
				frontCount++;
				FileLogger.log("PlayingSchedule", "Merging add front");
				if(m.eventId == 0) m.eventId = matchday.nextId;
				return i;
			}
		}
		
		FileLogger.log("PlayingSchedule", "could not find any matching id");
		return -1;
	}
	
	public void mergeFrom(ScheduleList otherList) {
		FileLogger.log("PlayingSchedule", "merge size before: " + this.size());
		
		if(otherList == null) return;
		if(otherList.isEmpty()) return;
		
		int successAtIndex = -1;
		if(this.isEmpty()) {
			this.addAll(otherList); // simply append matchdays from other list
		} else {
			for(int i = 0; i < otherList.size(); i++) {
				 // Entries older than the first one that fits could not be placed yet. The
				 // backward pass retries them once the list holds a neighbor they can attach to.
				 if(insertEntry(otherList.get(i)) >= 0 && successAtIndex < 0) {
					 FileLogger.log("PlayingSchedule", "first success " + i);
					 successAtIndex = i;	
				 }
			}
			// insert again, walking back from the first successful index
			for(int i = successAtIndex; i >= 0; i--) {
				insertEntry(otherList.get(i));
			}
		}
		
		FileLogger.log("PlayingSchedule", "merge size after: " + this.size());
	}
		
	public void linkNeighbors() {
		// first step, link the in-between matchdays (exclusive)
		for(int i = 1; i < this.size()-1; i++) {
			this.get(i).previousId = this.get(i-1).eventId;
			this.get(i).nextId = this.get(i+1).eventId;
		}
		
		// next step, link the last and the first matchday
		if(this.size() >= 2) {
			this.get(this.size()-1).previousId = this.get(this.size()-2).eventId;
			this.get(0).nextId = this.get(1).eventId;
		}
		
		for(int i = 0; i < this.size(); i++) {
			FileLogger.log("PlayingSchedule", "p " 
					+ this.get(i).previousId + " c "
					+ this.get(i).eventId + " n "
					+ this.get(i).nextId);
		}
	}
	
	/**
	 * Removes at most one duplicate, the first one that directly follows an entry with the same
	 * id.
	 */
	public void removeConsecutiveDuplicates() {
		int lastId = -1;
		if(this.size() > 0) lastId = this.get(0).eventId;
		for(int i = 1; i < this.size(); i++) {
			if(this.get(i).eventId == lastId) {
				this.remove(i);
				return;
			}
			lastId = this.get(i).eventId;
		}
	}
}
