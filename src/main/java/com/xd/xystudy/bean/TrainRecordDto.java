/*
 * Serializable training record that can nest further records of the same type. Three child lists,
 * km01Records, km02Records and km03Records, each start empty. Any depth of nesting is possible, so
 * code walking these lists must handle recursion.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainRecordDto implements Serializable {
	private static final long serialVersionUID = 1L;

    public String studentcode;
    public String examcode;
    public String traintype;
    public String period;

    public String operatetime;
    public String totaltime;
    public String examname;
    public ArrayList<TrainRecordDto> km01Records = new ArrayList<>();
    public ArrayList<TrainRecordDto> km02Records = new ArrayList<>();
    public ArrayList<TrainRecordDto> km03Records = new ArrayList<>();
}
