package valneria.helper;

import android.content.Context;

import com.google.gson.Gson;

import valneria.model.CycleList;
import valneria.model.CycleRecord;
import valneria.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The record templates (expense, income and transfer forms kept under a name). They are stored
 * as the Gson JSON of a CycleList in the default preferences under "TempletDatas".
 */
public class RecordHelper {

	private static final String PREF_KEY = "TempletDatas";

	/**
	 * The template with this id, or null.
	 */
	public CycleRecord getTemplate(Context context, int id) {
		for (CycleRecord record : load(context)) {
			if (record != null && record.id == id) {
				return record;
			}
		}
		return null;
	}

	/**
	 * One more than the largest template id (1 for the first template).
	 */
	public static int nextTemplateId(Context context) {
		int max = 0;
		for (CycleRecord record : load(context)) {
			if (record != null && record.id > max) {
				max = record.id;
			}
		}
		return max + 1;
	}

	/**
	 * Adds a new template, or replaces the stored one with the same id.
	 */
	public void saveTemplate(Context context, CycleRecord record, boolean isNew) {
		ArrayList<CycleRecord> records = load(context);
		boolean replaced = false;
		if (!isNew) {
			for (int i = 0; i < records.size(); i++) {
				if (records.get(i) != null && records.get(i).id == record.id) {
					records.set(i, record);
					replaced = true;
					break;
				}
			}
		}
		if (!replaced) {
			records.add(record);
		}
		store(context, records);
	}

	/**
	 * Every template, grouped by type (expense, income, transfer) and within a type by sort,
	 * highest first.
	 */
	public static ArrayList<CycleRecord> getRecords(Context context) {
		ArrayList<CycleRecord> records = new ArrayList<CycleRecord>();
		for (CycleRecord record : load(context)) {
			if (record != null) {
				records.add(record);
			}
		}
		Collections.sort(records, new Comparator<CycleRecord>() {
			@Override
			public int compare(CycleRecord a, CycleRecord b) {
				if (a.type != b.type) {
					return a.type < b.type ? -1 : 1;
				}
				if (a.sort != b.sort) {
					return a.sort > b.sort ? -1 : 1;
				}
				return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
			}
		});
		return records;
	}

	public void deleteRecord(Context context, int id) {
		ArrayList<CycleRecord> records = load(context);
		for (int i = records.size() - 1; i >= 0; i--) {
			if (records.get(i) == null || records.get(i).id == id) {
				records.remove(i);
			}
		}
		store(context, records);
	}

	private static ArrayList<CycleRecord> load(Context context) {
		String json = AppUtils.getStringPref(context, PREF_KEY, "");
		if (AppUtils.isEmpty(json)) {
			return new ArrayList<CycleRecord>();
		}
		CycleList list = new Gson().fromJson(json, CycleList.class);
		if (list == null || list.cycles == null) {
			return new ArrayList<CycleRecord>();
		}
		return list.cycles;
	}

	private static void store(Context context, ArrayList<CycleRecord> records) {
		CycleList list = new CycleList();
		list.cycles = records;
		AppUtils.setStringPref(context, PREF_KEY, new Gson().toJson(list));
	}
}
