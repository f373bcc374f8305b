/*
 * Shows the dialing-code entries of a string-array resource as a list with a clickable letter
 * index beside it, and returns the chosen entry to the caller. onCreate fills the list, builds
 * mapIndex from the same array and inflates one index label per key. Tapping a label scrolls the
 * list through onClick, while tapping a row parses the entry and finishes with RESULT_OK. Both
 * parsers expect a '(' before a ')' that is followed by one separator character.
 */
package com.solnolix.osts200Access.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolix.osts200Access.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CountryCodeActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "CountryCodeActivity";

	public static final String COUNTRY_INDEX = "COUNTRY_INDEX";
	public static final String COUNTRY_SELECTED = "COUNTRY_SELECTED";
	public static final String COUNTRY_CODE = "COUNTRY_CODE";
	public static final String COUNTRY_NAME = "COUNTRY_NAME";

	ListView countryCodeList;
	/**
	 * Maps each index letter to the position of the first entry whose name starts with it.
	 */
	Map<String, Integer> mapIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_code_list_layout);

		final String[] countryCodeArray = getResources().getStringArray(R.array.country_code_array);

		countryCodeList = (ListView) findViewById(R.id.list_country_code);
		countryCodeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, countryCodeArray));

		countryCodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String country = countryCodeArray[position];
				int index1 = country.indexOf('(');
				int index2 = country.indexOf(')');

				// The code sits between the brackets, and the name starts two characters after ')'
				// with its last character dropped, so an entry "(+44) Abc." gives code "+44" and
				// name "Abc".
				String countryCode = country.substring(index1 + 1, index2);
				String countryName = country.substring(index2 + 2, country.length() - 1);
				Log.e(TAG, "countryCode : " + countryCode + ", countryName: " + countryName);

				Intent returnIntent = new Intent();
				// These literal keys match the public constants above, which
				// RegistrationPage2Activity uses to read them back.
				returnIntent.putExtra("COUNTRY_SELECTED", country);
				returnIntent.putExtra("COUNTRY_CODE", countryCode);
				returnIntent.putExtra("COUNTRY_NAME", countryName);
				returnIntent.putExtra("COUNTRY_INDEX", position);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		// Must run before displayIndex and before any index tap, since both read mapIndex.
		getIndexList(countryCodeArray);
		displayIndex();
	}

	@Override
	public void onClick(View v) {

		TextView selectedIndex = (TextView) v;
		// The label text is the key, so tapping "A" scrolls to the first row whose name begins
		// with "A".
		countryCodeList.setSelection(mapIndex.get(selectedIndex.getText()));
	}

	private void getIndexList(String[] country) {
		mapIndex = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < country.length; i++) {
			String fruit = country[i];
			Log.i("fruits", fruit);

			// first letter after the ") " that follows the dialing code
			String index = fruit.substring(fruit.indexOf(')') + 2, fruit.indexOf(')') + 3);

			// Only the first position for each letter is kept, and LinkedHashMap keeps letters in
			// the order they first appear, which becomes the order of the side index.
			if (mapIndex.get(index) == null)
				mapIndex.put(index, i);
		}
	}

	private void displayIndex() {
		LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);

		TextView textView;
		List<String> indexList = new ArrayList<String>(mapIndex.keySet());
		for (String index : indexList) {
			textView = (TextView) getLayoutInflater().inflate(R.layout.country_code_index_row, null);
			textView.setText(index);
			textView.setOnClickListener(this);
			indexLayout.addView(textView);
		}
	}
}
