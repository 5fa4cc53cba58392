/*
 * Exports the rows of one SQL query per listed Var class into a single bean file. For each class
 * carrying DbSource, extractData runs its query and maps result columns onto the class's fields by
 * name and type. It then serializes one reused instance per accepted row into a temp data file and
 * records each row's key with its byte offset. run sorts those pairs into a temp index file and
 * assembles the bean file: a header holding each class name, key, data length and index, followed
 * by all data files in the same order.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.annotations.DbColumn;
import de.cm.osm2po.annotations.DbSource;
import de.cm.osm2po.extensions.DbExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.LongLongBag;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads data from database tables or views and writes it into a bean file.
 * <p>
 * Var classes annotated with {@link DbSource} provide the sql, the alias and
 * the index column; their fields are filled from matching result columns.
 */
public class DbExtensionBuilder implements PostProcessor {
    
    public static final String BEAN_FILE = "dbviews.bean";
    private class DbExtract {
        
        final String className;
        final String key;
        final File dataFile;
        final File indexFile;
        
        DbExtract(String className, String alias, File dataFile, File indexFile) {
            this.className = className;
            this.key = alias;
            this.dataFile = dataFile;
            this.indexFile = indexFile;
        }
        
    }
    
    @Override
    public void run(Config config, int index) throws Exception {
        Log log = config.getLog();
        String prep = Config.POSTP(index) + ".";
        String classesCsv = config.getProperty(prep + "classes");
        String dbPrefix = config.getProperty(prep + "db", "db");
        File beanFile = new File(config.getProperty(prep + "file", BEAN_FILE));
        // A path with no directory part, such as the default dbviews.bean, is placed in the work
        // directory; a path with a directory is used as given.
        if (null == beanFile.getParentFile()) {
            beanFile = new File(config.getWorkDir(), beanFile.getName());
        }
        List<DbExtract> dbExtractList = new ArrayList<>();
        Set<String> viewKeySet = new HashSet<String>();
        String[] classNames = classesCsv.split(",");
        for (String className : classNames) {
            Class<?> varClass = Config.loadClass(className.trim());
            DbSource dbSource = varClass.getAnnotation(DbSource.class);
            // Classes without DbSource are skipped without notice.
            if (dbSource != null) {
                String viewKey = dbSource.alias();
                // An empty alias falls back to the class name as written in the CSV entry.
                if ("".equals(viewKey)) {
                    viewKey = className;
                }
                // The key names the extract in the bean file, so a second class with the same key
                // is logged and left out instead of replacing the first.
                if (!viewKeySet.add(viewKey)) {
                    log.error("Duplicate key '" + viewKey + "' in " + varClass.getName());
                    continue;
                }
                File dataFile = Utils.createTmpFile(config.getWorkDir());
                LongLongBag indexBag = extractData(varClass, dataFile, config, dbPrefix);
                // An extract that wrote no rows gets no entry in the bean file.
                if (indexBag != null && indexBag.getSize() > 0) {
                    File indexFile = Utils.createTmpFile(config.getWorkDir());
                    OutStream outStream = new OutStreamDisk(indexFile);
                    indexBag.sort();
                    indexBag.writeToStream(outStream);
                    outStream.close();
                    dbExtractList.add(new DbExtract(varClass.getName(), viewKey, dataFile, indexFile));
                }
            }
        }
        /*
         * Beanfile for given Classes and Extracts
         */
        OutStreamDisk osd = new OutStreamDisk(beanFile);
        // Header layout: DbExtension type id byte, extract count, then for each extract its class
        // name, key, data length as a long and the raw index bytes; the data sections come after
        // the whole header.
        osd.writeByte(VarTypeDesk.typeIdOf(DbExtension.class));
        osd.writeInt(dbExtractList.size());
        for (DbExtract dbExtract : dbExtractList) {
            new VarString(dbExtract.className).writeToStream(osd);
            new VarString(dbExtract.key).writeToStream(osd);
            // Only lengths are stored, so a reader finds each data section by summing the lengths
            // of the extracts before it, counted from the end of the header.
            osd.writeLong(dbExtract.dataFile.length());
            osd.concatFile(dbExtract.indexFile, 0);
        }
        // Data files are appended in the same order as the header entries, which the length-based
        // offsets depend on; temp files are deleted once copied.
        for (DbExtract dbExtract : dbExtractList) {
            osd.concatFile(dbExtract.dataFile, 0);
            dbExtract.indexFile.delete();
            dbExtract.dataFile.delete();
        }
        osd.close();
    }
    
    private static LongLongBag extractData(Class<?> varClass, File file, Config config, String dbPrefix) throws Exception {
        DbSource dbSource = varClass.getAnnotation(DbSource.class);
        Connection con = config.openDbConnection(dbPrefix);
        con.setAutoCommit(false);
        Statement stm = con.createStatement();
        stm.setFetchSize(1024);
        ResultSet rst = stm.executeQuery(dbSource.sql());
        // Columns are matched once up front; the three arrays are filled compactly up to
        // nMatchingFields, so matchingColumns[k] is the 1-based column for matchingFields[k].
        int nColumns = rst.getMetaData().getColumnCount();
        Field[] matchingFields = new Field[nColumns];
        boolean[] matchingNotNulls = new boolean[nColumns];
        int[] matchingColumns = new int[nColumns];
        int nMatchingFields = 0;
        for (int i = 1; i <= nColumns; i++) {
            Class<?> colClass = Class.forName(rst.getMetaData().getColumnClassName(i));
            // Matching uses the column label, so a SQL alias decides which field a column fills.
            String colName = rst.getMetaData().getColumnLabel(i);
            // Only fields declared by the class itself are considered, not inherited ones.
            for (Field field : varClass.getDeclaredFields()) {
                DbColumn dbColumn = field.getAnnotation(DbColumn.class);
                String fieldName = "";
                boolean nullable = true;
                if (dbColumn != null) {
                    fieldName = dbColumn.value();
                    if ("".equals(fieldName)) {
                        fieldName = field.getName();
                    }
                    nullable = dbColumn.nullable();
                } else {
                    // without annotation only public non-static fields are mapped
                    if (Modifier.PUBLIC != (field.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC))) {
                        continue;
                    }
                    fieldName = field.getName();
                }
                if (colName.equals(fieldName)) {
                    Class<?> fieldClass = field.getType();
                    // A field matches if it can hold the column's class directly, or if it is
                    // primitive and the column is a Number, Character or Boolean; the first
                    // matching field wins and the column is not offered to later fields.
                    if (fieldClass.isAssignableFrom(colClass) 
                            || fieldClass.isPrimitive() && (Number.class.isAssignableFrom(colClass)
                            || Character.class.isAssignableFrom(colClass)
                            || Boolean.class.isAssignableFrom(colClass))) {
                        // Needed so annotated non-public fields can be written by reflection.
                        field.setAccessible(true);
                        matchingColumns[nMatchingFields] = i;
                        matchingFields[nMatchingFields] = field;
                        // Remembered so that a null in a non-nullable column drops the whole row.
                        matchingNotNulls[nMatchingFields] = !nullable;
                        nMatchingFields++;
                        break;
                    }
                }
            }
        }
        LongLongBag indexBag = new LongLongBag();
        // One instance is reused for every row; each written row has overwritten all matched
        // fields, while unmatched fields keep their constructor values.
        Var<?> var = (Var<?>) varClass.newInstance();
        OutStream outStream = new OutStreamDisk(file);
        while (rst.next()) {
            boolean doWrite = true;
            for (int i = 0; i < nMatchingFields; i++) {
                Object colVal = rst.getObject(matchingColumns[i]);
                // Filling stops and the row is skipped; fields already set are overwritten by the
                // next row before anything is written.
                if (null == colVal && matchingNotNulls[i]) {
                    doWrite = false;
                    break;
                }
                if (!matchingFields[i].getType().isPrimitive()) {
                    // Object fields receive the column value as is, including null.
                    matchingFields[i].set(var, colVal);
                } else {
                    Class<?> primitiveClazz = matchingFields[i].getType();
                    if (long.class == primitiveClazz) {
                        // Primitive fields get 0, false or char 0 for null, and numbers are
                        // narrowed by the Number conversions, so 300 put into a byte field becomes
                        // 44.
                        if (null == colVal) {
                            matchingFields[i].setLong(var, 0);
                        } else {
                            matchingFields[i].setLong(var, ((Number) colVal).longValue());
                        }
                    } else if (int.class == primitiveClazz) {
                        if (null == colVal) {
                            matchingFields[i].setInt(var, 0);
                        } else {
                            matchingFields[i].setInt(var, ((Number) colVal).intValue());
                        }
                    } else if (short.class == primitiveClazz) {
                        if (null == colVal) {
                            matchingFields[i].setShort(var, (short) 0);
                        } else {
                            matchingFields[i].setShort(var, ((Number) colVal).shortValue());
                        }
                    } else if (byte.class == primitiveClazz) {
                        if (null == colVal) {
                            matchingFields[i].setByte(var, (byte) 0);
                        } else {
                            matchingFields[i].setByte(var, ((Number) colVal).byteValue());
                        }
                    } else if (double.class == primitiveClazz) {
                        if (null == colVal) {
                            matchingFields[i].setDouble(var, 0d);
                        } else {
                            matchingFields[i].setDouble(var, ((Number) colVal).doubleValue());
                        }
                    } else if (float.class == primitiveClazz) {
                        if (null == colVal) {
                            matchingFields[i].setFloat(var, 0f);
                        } else {
                            matchingFields[i].setFloat(var, ((Number) colVal).floatValue());
                        }
                    } else if (boolean.class == primitiveClazz) {
                        if (null == colVal) {
                            matchingFields[i].setBoolean(var, false);
                        } else {
                            matchingFields[i].setBoolean(var, (Boolean) colVal);
                        }
                    } else if (char.class == primitiveClazz) {
                        if (null == colVal) {
                            matchingFields[i].setChar(var, (char) 0);
                        } else {
                            matchingFields[i].setChar(var, (Character) colVal);
                        }
                    }
                }
            }
            if (doWrite) {
                // The key is read from the column given by dbSource.index(), whether or not that
                // column is mapped to a field.
                long index = rst.getLong(dbSource.index());
                // The offset is taken before writing, so it marks where this record starts in the
                // data file.
                indexBag.add(index, outStream.getWriteIndex());
                var.writeToStream(outStream);
            }
        }
        outStream.close();
        rst.close();
        stm.close();
        con.close();
        return indexBag;
    }

}
