package valneria.model;

import java.util.ArrayList;

/**
 * The stored list of recurring records (pref "CycleDatas") or of templates (pref "TempletDatas"),
 * kept as Gson JSON.
 */
public class CycleList {
	public ArrayList<CycleRecord> cycles = new ArrayList<CycleRecord>();
}
