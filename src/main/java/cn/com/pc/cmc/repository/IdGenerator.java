/*
 * Declares how a long identifier is produced for a given table name and column.
 */
package cn.com.pc.cmc.repository;

public interface IdGenerator {

    public long generate(String tableName, String column);

}
