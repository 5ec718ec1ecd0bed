/*
 * Collects the columns of a table and writes them out as one brace-delimited text block. Each
 * addColumn call adds one value to each of four parallel lists and bumps the column counter, so
 * the lists stay the same length. appendTo then walks those lists by index and writes one colN
 * block per column after a header that carries the name, dimensions and auxiliary row counts.
 */
package com.tm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Column-wise table written out in the "gtable{...}" text format.
 */
public class DataTable {
    private final String name;
    private final int rows;
    /**
     * Always equals the size of each column list; it is written as the second value of dim and
     * bounds the loop in appendTo.
     */
    private int columnCount;

    private final List<String> captions = new ArrayList<>();
    private final List<String> units = new ArrayList<>();
    private final List<String> types = new ArrayList<>();

    /**
     * Holds one string per column, written as is inside data{...}; the class never splits it into
     * rows or checks it against rows.
     */
    private final List<String> data = new ArrayList<>();

    private final int auxRowsStart;
    private final int auxRowsEnd;

    public DataTable(String name, int rows, int auxRowsStart, int auxRowsEnd){
        this.name = name;
        this.rows = rows;
        this.auxRowsStart = auxRowsStart;
        this.auxRowsEnd = auxRowsEnd;
        this.columnCount = 0;
    }

    public void addColumn(String caption, String unit, String type, String data){
        columnCount++;
        captions.add(caption);
        units.add(unit);
        types.add(type);
        this.data.add(data);
    }

    /**
     * Adds to whatever the builder already holds, for example name "t", 5 rows, aux counts 1 and 0
     * and one column give gtable{v{1}name{t}dim{5,1}nRowsAuxStart{1}nRowsAuxEnd{0}col0{...}}.
     */
    public void appendTo(StringBuilder sb) {
        sb.append("gtable{");
        sb.append("v{1}");
        sb.append("name{");
        sb.append(name);
        sb.append("}");
        sb.append("dim{");
        sb.append(rows);
        sb.append(",");
        sb.append(columnCount);
        sb.append("}");
        sb.append("nRowsAuxStart{");
        sb.append(auxRowsStart);
        sb.append("}");
        sb.append("nRowsAuxEnd{");
        sb.append(auxRowsEnd);
        sb.append("}");

        // Columns are numbered from 0 in the order addColumn was called.
        for(int i = 0; i < columnCount; i++){
            sb.append("col");
            sb.append(i);
            sb.append("{");
            sb.append("caption{");
            sb.append(captions.get(i));
            sb.append("}");
            sb.append("unit{");
            sb.append(units.get(i));
            sb.append("}");
            sb.append("type{");
            sb.append(types.get(i));
            sb.append("}");
            sb.append("data{");
            sb.append(data.get(i));
            sb.append("}");
            sb.append("}");
        }
        sb.append("}");
    }
}
