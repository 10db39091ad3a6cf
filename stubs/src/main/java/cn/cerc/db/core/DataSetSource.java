// Stand-in for the summer framework's holder of a data set, where components such as fields find their record.
package cn.cerc.db.core;

import java.util.Optional;

public interface DataSetSource {
    Optional<DataSet> getDataSet();
}
