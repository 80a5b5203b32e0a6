/*
 * Holds one reading of the serving cell (cell ID, location area code and network code) together
 * with the list of neighbouring cells, as plain fields with getters and setters.
 */
package com.ixdaza.atp.util;

import android.telephony.NeighboringCellInfo;

import java.util.List;

public class BaseStateInfo {
    private int CellID;
    private int networkcode;
    private int lac;

    public BaseStateInfo(int CellID , int lac , int networkcode,List<NeighboringCellInfo> infos) {
	super();
	// The neighbour list is stored as the given reference, so later changes by the caller show
	// through getInfos.
	NeighboringCellInfos = infos;
	this.CellID = CellID;
	this.networkcode = networkcode;
	this.lac = lac;
    }
    /**
     * Leaves networkcode at 0 for callers that have no network code.
     */
    public BaseStateInfo(int CellID , int lac ,List<NeighboringCellInfo> infos) {
	super();
	NeighboringCellInfos = infos;
	this.CellID = CellID;
	this.lac = lac;
    }
    public int getNetworkcode() {
        return networkcode;
    }
    public void setNetworkcode(int networkcode) {
        this.networkcode = networkcode;
    }
    private List<NeighboringCellInfo> NeighboringCellInfos;
    public List<NeighboringCellInfo> getInfos() {
        return NeighboringCellInfos;
    }
    public void setInfos(List<NeighboringCellInfo> infos) {
        NeighboringCellInfos = infos;
    }
    public int getCellID() {
        return CellID;
    }
    public void setCellID(int cellID) {
        CellID = cellID;
    }
    public int getLac() {
        return lac;
    }
    public void setLac(int lac) {
        this.lac = lac;
    }
}
