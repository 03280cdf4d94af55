/*
 * Declares seven archive operations, each taking a JSON config string and answering through an
 * IArchiveResult callback instead of a return value; query, snapshot, read and delete take a
 * parameter name, while update, set and merge take data plus metadata.
 */
package com.norvomex.base.games.archive;

public interface IArchive {
    void query(String configJson, String paramName, IArchiveResult callback);
    void snapshot(String configJson, String paramName, IArchiveResult callback);
    void read(String configJson, String paramName, IArchiveResult callback);
    void update(String configJson, String data, String metadata, IArchiveResult callback);
    void set(String configJson, String data, String metadata, IArchiveResult callback);
    void merge(String configJson, String data, String metadata, IArchiveResult callback);
    void delete(String configJson, String paramName, IArchiveResult callback);
}
