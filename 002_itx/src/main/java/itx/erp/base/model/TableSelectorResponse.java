package itx.erp.base.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer to a table selector: the columns to show (field and label) and the records.
 */
public class TableSelectorResponse {

	protected Map<String, String> headers = new LinkedHashMap<>();
	protected List<Object> records = new ArrayList<>();

	public void addHeader(String field, String label) {
		headers.put(field, label);
	}

	public void addRecords(List records) {
		this.records.addAll(records);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public List<Object> getRecords() {
		return records;
	}
}
