/*
 * Adapts a list of City objects into suggestion rows, each showing the city name with its country
 * in parentheses. Every occurrence of the city's own query text in that label is coloured,
 * ignoring case. Rows are recycled through a ViewHolder kept in each view's tag, so the label
 * TextView is looked up only once per inflated row.
 */
package app.screens;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brinelio.weather.R;
import com.brinelio.weather.models.City;

import java.util.List;

public class CitySuggestionAdapter extends ArrayAdapter<City> implements Filterable {

    /**
     * Layout inflated for each new row; it must contain a TextView with id name.
     */
    public int layoutResource;

    public CitySuggestionAdapter(Context context, int resource, List<City> data) {
        super(context, resource, data);
        layoutResource = resource;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView was built earlier by this method, so its tag already holds a
        // ViewHolder.
        View row = convertView;
        ViewHolder holder = null;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params from the row's root are not applied
            // against the list.
            row = inflater.inflate(layoutResource, null);
            holder = new ViewHolder();
            holder.nameView = row.findViewById(R.id.name);
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) row.getTag();
        }

        City city = getItem(position);
        if (city != null) {
            SpannableString spannable = highlightMatches(city);
            holder.nameView.setText(spannable);
        }
        return row;
    }

    /**
     * Requires a non-empty query, because its first character is read unconditionally. Example:
     * label "Paris (FR)" (length 10) with query "pa" (length 2). Start positions 0 to 7 are tried.
     * At 0 'p' matches, the loop then matches 'a', the counter reaches 2, and characters 0 to 2
     * are coloured.
     */
    public final SpannableString highlightMatches(City city) {
        String name = city.getName().concat(" (").concat(city.getCountry()).concat(")");
        String query = city.getQuery();
        StringBuilder builder = new StringBuilder(name);
        StringBuilder queryBuilder = new StringBuilder(query);
        SpannableString wordToSpan = new SpannableString(name);

        // Start positions run only while i is less than label length minus query length minus 1,
        // so a match in the last positions of the label is not tried.
        for(int i=0; i< builder.length()-query.length()-1;i++) {
            if(Character.toLowerCase(builder.charAt(i)) == Character.toLowerCase(queryBuilder.charAt(0))) {
                int aux = 1;
                int acumulator = 1;
                int auxQuery = 1;
                // aux and auxQuery advance together, so the label and the query are compared
                // position by position until a mismatch or the end of the query.
                while(aux < query.length() && Character.toLowerCase(builder.charAt(i + aux)) == Character.toLowerCase(queryBuilder.charAt(auxQuery))) {
                    acumulator++;
                    auxQuery++;
                    aux++;
                }
                if(acumulator == query.length()) {
                    wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#47a9f4")),i,(i + query.length()),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        }

        return wordToSpan;
    }

    public static class ViewHolder {
        public TextView nameView;
    }
}
