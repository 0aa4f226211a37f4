/*
 * Builds a delete request for records named by key. Each key becomes one entry in the content's
 * records list, optionally with an if-match modify time. The content object is registered once as
 * "param" in the constructor, and later add calls modify that same object. The op is "recycled" by
 * default and "permanent" after setPermanent, and execute refuses a request with no keys.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DeleteRecord extends PssRequest {

	RequestContent content;

	public DeleteRecord(ServiceClient client, String table) {
		super(client, DATA, HttpMethod.POST, "delete");
		content = new RequestContent(table);
		addJsonContent("param", content);
	}

	public DeleteRecord(ServiceClient client, String table, String key) {
		this(client, table);
		add(key);
	}

	public DeleteRecord(ServiceClient client, String table, List<String> keys) {
		this(client, table);
		addAll(keys);
	}

	public DeleteRecord(ServiceClient client, String table, String key, long modifyTime) {
		this(client, table);
		add(key, modifyTime);
	}

	public RecordSet execute() throws IOException {
		// Checked here rather than in the constructors, because the table-only constructor starts
		// empty and keys are added afterwards.
		if (0 == content.records.size()) {
			throw new IllegalStateException("No target record to be detelted");
		}
		return super.execute(RecordSet.class);
	}

	public DeleteRecord setPermanent() {
		content.setPermanent();
		return this;
	}

	public DeleteRecord add(String key) {
		content.add(key);
		return this;
	}

	public DeleteRecord addAll(List<String> keys) {
		content.addAll(keys);
		return this;
	}

	public DeleteRecord add(String key, long modifyTime) {
		content.add(key, modifyTime);
		return this;
	}

	static class RequestContent {
		String table;
		List<Object> records = new LinkedList<>();
		String op = "recycled";

		public RequestContent(String table) {
			this.table = table;
		}

		void setPermanent() {
			op = "permanent";
		}

		/**
		 * Each key becomes an entry with a _key field; addAll does the same per key, so keys
		 * ["a","b"] give two entries, and duplicates are kept.
		 */
		void add(String key) {
			records.add(new DeleteRecordContent(key));
		}

		void addAll(List<String> keys) {
			for (String key : keys) {
				records.add(new DeleteRecordContent(key));
			}
		}

		void add(String key, long modifyTime) {
			records.add(new DeleteRecordContent(key, modifyTime));
		}

		static class DeleteRecordContent {
			/**
			 * Left null unless a modify time was given, so entries added by key alone carry no
			 * if-match value.
			 */
			@SerializedName("if-match")
			Long if_match;
			String _key;

			public DeleteRecordContent(String key, long modifyTime) {
				this(key);
				if_match = modifyTime;
			}

			public DeleteRecordContent(String key) {
				_key = key;
			}
		}
	}
}
