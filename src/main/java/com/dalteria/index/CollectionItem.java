/*
 * Pairs a numeric collection ID with its name. The constructor sets both, and either can be
 * replaced later through its setter.
 */
package com.dalteria.index;

public class CollectionItem {
  private int collectionID;
  private String collectionName;
  /**
   * Neither argument is checked, so any int ID or a null name is stored as given.
   */
  public CollectionItem(int collectionID,String collectionName){
    this.collectionID = collectionID;
    this.collectionName = collectionName;
  }
  public int getCollectionID() {
    return collectionID;
  }

  public void setCollectionID(int collectionID) {
    this.collectionID = collectionID;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public void setCollectionName(String collectionName) {
    this.collectionName = collectionName;
  }
}
