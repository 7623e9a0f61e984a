/*
 * Holds one cluster member's IP address and whether it is the master, using plain getters and
 * setters.
 */
package com.dalteria.index;

public class ClusterItem {
  private String ip;
  private boolean master;

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public boolean isMaster() {
    return master;
  }

  public void setMaster(boolean master) {
    this.master = master;
  }
}
