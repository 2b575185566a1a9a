/*
 * Holds one community's id, member count, open flag, name, description and a private archived
 * flag. copy duplicates every field into a new instance, and toString shows the name and size,
 * adding a closed note when the community is not open.
 */
package de.pelnevan.comunio2018;

public class CommunityInfo {
  
  public int     id = 0;
  public int     size = 0;
  public boolean open = false;
  public String  name = "";
  public String  description = "";
  private boolean archived = false;
  
  public CommunityInfo copy() 
  {
    CommunityInfo ci = new CommunityInfo();
    ci.id = this.id;
    ci.size = this.size;
    ci.open = this.open;
    ci.name = this.name;
    ci.description = this.description;
    ci.archived = this.archived;
    return ci;
  }
  
  @Override
  public String toString() {
    String str = name+" ";
    str += "("+size+")";
    if (!open) str += "\nClosed Community";
    return str;
  }
}
