// Stand-in for the summer framework's service sign: a service id ("SvrName.method", or "SvrName" for an entity service) that runs the Spring bean of that name.
package cn.cerc.mis.client;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IStatus;
import redis.clients.jedis.Jedis;

public class ServiceSign implements IHandle {
    private static final Logger log = LoggerFactory.getLogger(ServiceSign.class);
    private static final int EXPORT_SECONDS = 3600;
    private final String id;
    private DataSet dataIn;
    private DataSet dataOut;
    private String exportKey;
    private IHandle handle;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    /**
     * Runs the service in this thread for the handle's session; the result is a new sign holding dataIn and dataOut,
     * which stands at its first record, as it does when it comes back from another server.
     */
    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.handle = handle;
        result.dataIn = dataIn;
        result.dataOut = run(handle, dataIn);
        result.dataOut.first();
        return result;
    }

    /** The other server is this program: the token is a handle on the other corp. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        return callLocal(token, dataIn);
    }

    /** A sign that was called is a handle on the session it was called for. */
    @Override
    public ISession getSession() {
        return handle.getSession();
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public boolean isOk() {
        return dataOut != null && dataOut.isOk();
    }

    public boolean isFail() {
        return !isOk();
    }

    /** Whether the call failed; if so, its message is handed to onFail. */
    public boolean isFail(Consumer<String> onFail) {
        if (isFail())
            onFail.accept(message());
        return isFail();
    }

    public String message() {
        return dataOut == null ? "" : dataOut.message();
    }

    public DataSet elseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return elseThrow().head();
    }

    /** A key under which this call's dataIn is kept (an hour) so that an export can run the same call again. */
    public String getExportKey() {
        if (exportKey == null) {
            exportKey = Utils.newGuid();
            try (Jedis redis = JedisFactory.getJedis()) {
                redis.setex(exportKeyName(exportKey), EXPORT_SECONDS, dataIn == null ? "" : dataIn.json());
            }
        }
        return exportKey;
    }

    /** The dataIn kept by getExportKey, or null when it is gone. */
    public static DataSet getExportDataIn(String exportKey) {
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(exportKeyName(exportKey));
            return json == null ? null : new DataSet().setJson(json);
        }
    }

    private static String exportKeyName(String exportKey) {
        return "export:" + exportKey;
    }

    /** Prints the sign constants of the service methods of a class, to paste into a registry. */
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        System.out.printf("public static class %s {%n", name);
        for (Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()) && isServiceForm(method))
                System.out.printf("    public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                        method.getName(), name, method.getName());
        }
        System.out.println("}");
    }

    private static boolean isServiceForm(Method method) {
        Class<?>[] p = method.getParameterTypes();
        Class<?> r = method.getReturnType();
        if (p.length == 0)
            return r == boolean.class && CustomService.class.isAssignableFrom(method.getDeclaringClass());
        if (p.length != 2)
            return false;
        if (p[0] == IHandle.class)
            return (p[1] == DataRow.class || p[1] == DataSet.class) && (r == DataSet.class || r == boolean.class);
        return p[0] == DataSet.class && p[1] == DataSet.class && r == IStatus.class;
    }

    /** A failed data set carrying the exception's message. */
    public static DataSet failed(Throwable e) {
        if (e instanceof InvocationTargetException ite && ite.getCause() != null)
            e = ite.getCause();
        if (!(e instanceof DataException) && !(e instanceof ServiceExecuteException))
            log.error(e.getMessage(), e);
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        return new DataSet().setError().setMessage(message);
    }

    private DataSet run(IHandle handle, DataSet dataIn) {
        int dot = id.indexOf('.');
        String beanName = dot < 0 ? id : id.substring(0, dot);
        String methodName = dot < 0 ? null : id.substring(dot + 1);
        try {
            Object bean = findBean(beanName);
            if (bean == null)
                return new DataSet().setError().setMessage(String.format("服务 %s 不存在", id));
            if (bean instanceof CustomEntityService<?, ?, ?, ?> service && (methodName == null || "execute".equals(methodName)))
                return service.execute(handle, dataIn);
            Method method = methodName == null ? null : findMethod(bean.getClass(), methodName);
            if (method == null)
                return new DataSet().setError().setMessage(String.format("服务 %s 不存在", id));
            for (DataValidate item : method.getAnnotationsByType(DataValidate.class)) {
                if (!dataIn.head().hasValue(item.value()))
                    return new DataSet().setError()
                            .setMessage(String.format(item.message(), item.name().isEmpty() ? item.value() : item.name()));
            }
            if (bean instanceof CustomService service)
                service.init(handle, dataIn);
            return invoke(bean, method, handle, dataIn);
        } catch (Exception e) {
            return failed(e);
        }
    }

    private static DataSet invoke(Object bean, Method method, IHandle handle, DataSet dataIn) throws Exception {
        Class<?>[] p = method.getParameterTypes();
        Object result;
        DataSet dataOut = bean instanceof CustomService service ? service.dataOut() : new DataSet();
        if (p.length == 0)
            result = method.invoke(bean);
        else if (p[0] == DataSet.class)
            result = method.invoke(bean, dataIn, dataOut);
        else
            result = method.invoke(bean, handle, p[1] == DataRow.class ? dataIn.head() : dataIn);
        if (result instanceof DataSet ds)
            return ds;
        if (result instanceof IStatus status)
            return dataOut.setState(status.getState()).setMessage(status.getMessage());
        if (Boolean.FALSE.equals(result))
            return dataOut.setError().setMessage(Utils.isEmpty(dataOut.message()) ? String.format("%s 执行失败", method.getName()) : dataOut.message());
        return dataOut.setOk();
    }

    private static Method findMethod(Class<?> clazz, String name) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && !Modifier.isStatic(method.getModifiers()) && isServiceForm(method))
                return method;
        }
        return null;
    }

    /** The bean named by the simple class name (first letter lower case as Spring names it), else any bean of that simple name. */
    private static Object findBean(String simpleName) {
        ApplicationContext context = Application.getContext();
        if (context == null)
            throw new IllegalStateException("Spring context not started");
        String beanName = Introspector.decapitalize(simpleName);
        if (context.containsBean(beanName))
            return context.getBean(beanName);
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name);
            if (type != null && type.getSimpleName().equals(simpleName))
                return context.getBean(name);
        }
        return null;
    }
}
