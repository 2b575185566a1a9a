/*
 * Groups the matches of one matchday, sorts matchdays by event id, chains the card ids of
 * consecutive matches, and merges in another copy of the same matchday. The complete flag decides
 * whether the other copy's results may overwrite fields that are already set.
 */
package de.pelnevan.comunio2018.data;

import java.util.ArrayList;

public class Matchday implements Comparable<Matchday> {
    public int number;
    public int eventId;
    public int nextId;
    public int previousId;

    public String date;
    public String dateIso;
    public String eventName;

    public boolean loaded;
    public boolean complete;
    public boolean pending;

    public final ArrayList<Match> matches;


    @SuppressWarnings("unused")
    public int compareByEventId(Matchday another) {
        if (this.eventId < another.eventId) {
            return -1;
        } else if (this.eventId > another.eventId) {
            return 1;
        }
        return 0;
    }

    @Override
    public int compareTo(Matchday matchday) {
        return this.compareByEventId(matchday);
    }

    public Matchday() {
        this.number=0;
        this.eventId =0;
        this.nextId=0;
        this.previousId=0;

        this.date="";
        this.dateIso="";
        this.eventName="";

        this.loaded=false;
        this.complete=false;
        this.pending=false;

        this.matches = new ArrayList<>();
    }
    /**
     * Call this after the match list is final. Home ids 5 and 9 give cardIds 1005 and 1009, and
     * the first match gets nextCardId 1009; the last match's next ids are left as they were.
     */
    public void linkMatches(){
        for (int m = 0; m< this.matches.size(); m++) {
            matches.get(m).cardId= matches.get(m).homeId +1000;
            matches.get(m).tipCardId= matches.get(m).homeId +2000;
        }
        for (int m = 0; m< this.matches.size()-1; m++) {
            matches.get(m).nextCardId= matches.get(m+1).cardId;
            matches.get(m).nextTipCardId= matches.get(m+1).tipCardId;
        }
    }

    public void mergeFrom(Matchday matchday) {
        // Results count as better only when this copy is incomplete and the other is complete;
        // complete and pending can only change from false to true.
        boolean betterResults = !this.complete && matchday.complete;
        if (matchday.complete) {
            this.complete =true;
        }
        if (matchday.pending) {
            this.pending =true;
        }
        if (this.eventId ==0){
            this.eventId =matchday.eventId;
        }
        // This step writes into the argument, so the other matchday also ends up with an event id.
        if (matchday.eventId ==0){
            matchday.eventId =this.eventId;
        }
        if (this.number==0){
            this.number=matchday.number;
        }
        // Text is only taken when the source has some, so an empty source string never clears a
        // value.
        if (betterResults || this.eventName.length()==0) {
            if (matchday.eventName.length()>0) {
                this.eventName = matchday.eventName;
            }
        }
        if (betterResults || this.date.length()==0) {
            if (matchday.date.length()>0) {
                this.date = matchday.date;
            }
        }
        if (betterResults || this.dateIso.length()==0) {
            if (matchday.dateIso.length()>0) {
                this.dateIso = matchday.dateIso;
            }
        }
        // Matches are paired by home club id; matches found only in the source are not added.
        for (Match srcMatch : matchday.matches){
            for (Match distMatch: this.matches){
                if (distMatch.homeId == srcMatch.homeId){
                    distMatch.mergeFrom(srcMatch,betterResults);
                }
            }
        }
    }
}
