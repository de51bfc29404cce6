package cn.com.belvetor.engineer;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.engineer.api.UserApi;
import cn.com.belvetor.engineer.stub.FixServiceStub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Runs the app in Robolectric against the fix-service stand-in, started in this process on the
 * port of the app's own setting, with data each test makes: one engineer, two clients, two repair
 * categories, a newer app version and the orders that data() adds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String PHONE = "13800138000";
    protected static final String PASSWORD = "123456";

    protected Application app;
    protected FixServiceStub stub;

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Activities' resources load framework drawable classes through the JVM's own class
        // loader, which here holds the plain android-all jar; a ProgressBar built on the
        // application's context first caches the sandbox's classes.
        new ProgressBar(app);
        // The stub listens on the port from the app's own fix_service_url, so the app's requests
        // reach it.
        int port = URI.create(app.getString(R.string.fix_service_url)).getPort();
        // data() is read per test, so a subclass overrides it (with withOrders) to seed orders.
        stub = FixServiceStub.start(port, data().toString());
    }

    @After
    public void stopStub() {
        // Stopped after each test so the next one can bind the same port.
        stub.stop();
    }

    /**
     * Returns a fresh object on every call, so callers may modify it.
     */
    protected JsonObject data() {
        JsonObject data = JsonParser.parseString("{"
                + "latestVersion:{code:2,label:'1.1.0',url:'http://127.0.0.1/engineer.apk'},"
                + "repairCategories:[{code:1,label:'上门检测',price:'30.00'},{code:2,label:'更换配件',price:'80.00'}],"
                + "engineers:[{engineerId:1,mobileNumber:'" + PHONE + "',password:'" + PASSWORD + "',"
                + "jobNumber:'GZ0001',nickname:'张师傅',gender:'m',avatar:'',onDuty:false}],"
                + "clients:[{clientId:1001,nickname:'王女士',gender:'f',mobileNumber:'13712345678',avatar:'',"
                + "address:'天河北路233号',signature:'空调不制冷'},"
                + "{clientId:1002,nickname:'陈先生',gender:'m',mobileNumber:'13687654321',avatar:'',address:'新港中路397号'}],"
                + "orders:[]}").getAsJsonObject();
        return data;
    }

    /**
     * An order of engineer 1 for client 1001 with one repair item: 2 x 30.00.
     */
    protected static JsonObject order(String orderId, String state, DateTime createTime) {
        JsonObject order = JsonParser.parseString("{engineerId:1,clientId:1001,address:'天河北路233号',"
                + "cityCode:'020',lat:23.1441,lng:113.3298,hasCommented:false,repairItems:[{itemId:'"
                + orderId + "-1',content:'检测',categoryCode:1,categoryLabel:'上门检测',price:'30.00',count:2}]}")
                .getAsJsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("state", state);
        // Full ISO 8601 form with milliseconds and zone offset.
        order.addProperty("createTime", createTime.toString(ISODateTimeFormat.dateTime()));
        return order;
    }

    /**
     * Appends to data's own array and returns the same object, for chaining in data() overrides.
     */
    protected static JsonObject withOrders(JsonObject data, JsonObject... orders) {
        JsonArray array = data.getAsJsonArray("orders");
        for (JsonObject order : orders) {
            array.add(order);
        }
        return data;
    }

    /**
     * Signs in through the API with the seeded engineer, bypassing the login screen.
     */
    protected void signIn() throws Exception {
        UserApi.getInstance(app).login(PHONE, PASSWORD);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds; AsyncTask work runs on its own threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 20 ms sleep each, about ten seconds, before failing.
        for (int i = 0; i < 500; i++) {
            // Delivers results, such as onPostExecute, that background threads posted to the main
            // thread.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
