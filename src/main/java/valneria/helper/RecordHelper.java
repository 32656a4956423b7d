package valneria.helper;

import android.content.Context;

import valneria.model.CycleRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The record templates (expense, income and transfer forms kept under a name), kept by
 * CycleStore's list helpers under "TempletDatas".
 */
public class RecordHelper {

	private static final String PREF_KEY = "TempletDatas";

	public CycleRecord getTemplate(Context context, int id) {
		return CycleStore.find(context, PREF_KEY, id);
	}

	public static int nextTemplateId(Context context) {
		return CycleStore.nextId(context, PREF_KEY);
	}

	public void saveTemplate(Context context, CycleRecord record, boolean isNew) {
		CycleStore.save(context, PREF_KEY, record, isNew);
	}

	/**
	 * Every template, grouped by type (expense, income, transfer) and within a type by sort,
	 * highest first.
	 */
	public static ArrayList<CycleRecord> getRecords(Context context) {
		ArrayList<CycleRecord> records = new ArrayList<CycleRecord>();
		for (CycleRecord record : CycleStore.load(context, PREF_KEY)) {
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
		ArrayList<CycleRecord> records = CycleStore.load(context, PREF_KEY);
		for (int i = records.size() - 1; i >= 0; i--) {
			if (records.get(i) == null || records.get(i).id == id) {
				records.remove(i);
			}
		}
		CycleStore.store(context, PREF_KEY, records);
	}
}
