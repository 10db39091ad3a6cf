package site.obvoro.fpl.api.driver;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * The drivers of the handle's corp as other modules of the platform use them (SvrDriverDetalis).
 */
public interface ApiDriverDetalis {
    /** The certified drivers, by part of name_ or phone_num_, and of the types type_ (text "0,1"). */
    DataSet getDriverInfosByCode(IHandle handle, DataRow headIn) throws Exception;

    /** The drivers that a car of the cargo order cargo_no_ may be sent with (those not sent with it already). */
    DataSet getSendCarDriver(IHandle handle, DataRow headIn) throws Exception;

    /** How many drivers are waiting for and have had their review. */
    DataSet queryDriverStatistics(IHandle handle, DataRow headIn);

    /** The certification board: waiting in half a year and today, certified today and certified by reading the pictures. */
    DataSet getAllVerify(IHandle handle, DataRow headIn);

    /** Makes the employee-type driver driver_user_code_ an employee, where there is none of that name and phone. */
    DataSet syncOneDriverToHr(IHandle handle, DataRow headIn) throws Exception;

    /** The drivers of the corp corp_no_ (the handle's when not given) to pick for a captain. */
    DataSet searchCaptainDriverWindow(IHandle handle, DataRow headIn);

    /** Gives the driver driver_user_code_ the phone number new_phone_num_ in every corp's records. */
    boolean updateDriverPhone(IHandle handle, DataRow headIn) throws Exception;

    /** Whether the driver driver_no_ has an identity card and a name (check_status_). */
    DataSet checkIdCard(IHandle handle, DataRow headIn) throws Exception;

    /** The driver list: drivers with their fleet, car, captain and the state of their licences. */
    DataSet searchDriverNoAuthInfoNew(IHandle handle, DataRow headIn) throws Exception;

    /** The driver with the names of its captain and fleet. */
    DataSet searchDriverDetails(IHandle handle, DataRow headIn) throws Exception;

    /** Saves the licence fields and the pictures of the driver driver_no_. */
    DataSet saveDrivercertificateNew(IHandle handle, DataRow headIn) throws Exception;

    /** Sets the driver_status_ of the driver driver_code_. */
    boolean updateDriverStatus(IHandle handle, DataRow headIn) throws Exception;

    /** The number of drivers in use (driver_total_). */
    DataSet driverDataStat(IHandle handle, DataRow headIn) throws Exception;

    /** The licences that end next month, of type license_type_ (1 identity card, 2 driving licence, 3 qualification, 0 all). */
    DataSet searchNextMonthExpiredDrivers(IHandle handle, DataRow headIn);
}
