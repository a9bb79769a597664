// Stand-in for the host platform: values for a batch of new entry rows, by field and row index.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();
    private int count;

    public void set(String field, Object value, int row) {
        List<Object> column = values.computeIfAbsent(field, k -> new ArrayList<>());
        while (column.size() <= row) {
            column.add(null);
        }
        column.set(row, value);
        count = Math.max(count, row + 1);
    }

    public void addField(String field, Object... rowValues) {
        for (Object value : rowValues) {
            set(field, value, values.getOrDefault(field, new ArrayList<>()).size());
        }
        values.computeIfAbsent(field, k -> new ArrayList<>());
    }

    public void addRow(Object... rowValues) {
        int row = count;
        int i = 0;
        for (String field : values.keySet()) {
            set(field, rowValues[i++], row);
        }
    }

    public int getCount() {
        return count;
    }

    public Map<String, Object> getRow(int row) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((field, column) -> {
            if (row < column.size()) {
                result.put(field, column.get(row));
            }
        });
        return result;
    }
}
