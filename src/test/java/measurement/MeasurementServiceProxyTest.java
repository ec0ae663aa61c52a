package measurement;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementServiceProxyTest {
    /** Answers getUserAttributes with one attribute that echoes the call's arguments. */
    private static final class Service extends MeasurementServiceStub {
        final List<String> logged = new ArrayList<>();

        @Override
        public List<UserAttribute> getUserAttributes(String appId, String origin, String name, boolean includeInternal) {
            return Collections.singletonList(new UserAttribute(1, name, 5L, includeInternal ? 1L : 0L, null, appId, origin, null));
        }

        @Override
        public void logEventAtTime(long time, String name, String value, String appId) {
            logged.add(time + " " + name + " " + value + " " + appId);
        }

        @Override public List<ConditionalUserProperty> getConditionalAttributes(String s, String s1, AppMetadata app) { return null; }
        @Override public List<ConditionalUserProperty> getConditionalAttributesByOrigin(String s, String s1, String s2) { return null; }
        @Override public byte[] getEventBytes(EventListener event, String s) { return null; }
        @Override public String getAppInstanceId(AppMetadata app) { return null; }
        @Override public void logEvent(EventListener event, String s, String s1) { }
        @Override public void clearConditionalAttribute(ConditionalUserProperty property, AppMetadata app) { }
        @Override public void removeConditionalAttribute(ConditionalUserProperty property) { }
        @Override public List<UserAttribute> getUserAttributesForApp(AppMetadata app, boolean flag) { return null; }
        @Override public List<UserAttribute> getUserAttributesByName(String s, String s1, boolean flag, AppMetadata app) { return null; }
        @Override public void uploadEvent(EventListener event, AppMetadata app) { }
        @Override public void uploadQueuedData(AppMetadata app) { }
        @Override public void registerApp(AppMetadata app) { }
        @Override public void clearData(AppMetadata app) { }
        @Override public void setUserAttribute(UserAttribute attribute, AppMetadata app) { }
    }

    @Test
    public void callsReachTheStubWithTheirArgumentsAndRepliesComeBack() {
        Service service = new Service();
        MeasurementServiceProxy proxy = new MeasurementServiceProxy(service.asBinder());

        List<UserAttribute> attributes = proxy.getUserAttributes("app-1", "auto", "plan", true);
        assertEquals(1, attributes.size());
        UserAttribute attribute = attributes.get(0);
        assertEquals("plan", attribute.name);
        assertEquals(Long.valueOf(1L), attribute.longValue);
        assertEquals("app-1", attribute.stringValue);
        assertEquals("auto", attribute.origin);

        proxy.logEventAtTime(99L, "open", "home", "app-1");
        assertEquals(Collections.singletonList("99 open home app-1"), service.logged);
    }
}
