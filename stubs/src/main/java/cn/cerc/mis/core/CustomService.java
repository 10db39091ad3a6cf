// Stand-in for the summer framework's service base: the caller's session, dataIn and dataOut for methods of the form boolean f().
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public abstract class CustomService implements IHandle {
    private ISession session;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    /** Prepares the service for one call of the caller handle with dataIn. */
    public void init(IHandle handle, DataSet dataIn) {
        this.session = handle.getSession();
        this.dataIn = dataIn;
        this.dataOut = new DataSet();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public IStatus success() {
        return new IStatus() {
            @Override
            public int getState() {
                return DataSet.OK;
            }

            @Override
            public String getMessage() {
                return "";
            }
        };
    }
}
