package app.utils.sqlexport;

import java.util.List;
import java.util.Map;

/**
 * Where a script's parts are: the line (from 1) of each table's CREATE TABLE and of each column in it, and per
 * record, the line of each table's first INSERT.
 */
public record ScriptTrackingData(Map tableIds, Map columnIds, List rowColumnIds) {
}
