/*
 * Checks ViewFactory in four ways. parseData turns JSON payloads into ViewData subclasses: it
 * picks the class by the top-level "type" string, by the inner numeric type for lists, and by
 * dataType for data payloads. createView renders through the view registered in WinLayoutManager's
 * table under the data's type code. isSameView matches data to a view either by code or by view
 * interface. A guide dialog fills a platform Dialog with its view and then dismisses it.
 * Robolectric supplies TextView and Dialog on the JVM.
 */
package com.lorrarix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.lorrarix.ui.layout.WinLayoutManager;
import com.lorrarix.ui.view.viewfactory.MsgDialogBase;
import com.lorrarix.ui.view.viewfactory.ViewFactory;
import com.lorrarix.ui.view.viewfactory.data.ViewData;
import com.lorrarix.ui.view.viewfactory.data.dialog.GuideDialogData;
import com.lorrarix.ui.view.viewfactory.data.view.CallListViewData;
import com.lorrarix.ui.view.viewfactory.data.view.ChatFromSysViewData;
import com.lorrarix.ui.view.viewfactory.data.view.ChatStockViewData;
import com.lorrarix.ui.view.viewfactory.data.view.ChatWeatherViewData;
import com.lorrarix.ui.view.viewfactory.data.view.HelpListViewData;
import com.lorrarix.ui.view.viewfactory.data.view.MapPoiListViewData;
import com.lorrarix.ui.view.viewfactory.data.view.MusicListViewData;
import com.lorrarix.ui.view.viewfactory.data.view.NavListViewData;
import com.lorrarix.ui.view.viewfactory.data.view.PoiListViewData;
import com.lorrarix.ui.view.viewfactory.data.view.SimpleListViewData;
import com.lorrarix.ui.view.viewfactory.dialog.IGuideDialog;
import com.lorrarix.ui.view.viewfactory.view.IChatFromSysView;
import com.lorrarix.ui.view.viewfactory.view.INavListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewFactoryTest {

    /**
     * Builds a "list" payload whose data field is itself a JSON string, escaped by
     * JSONObject.quote inside the outer object. type picks the list kind and beans is spliced raw
     * into the array, so list(9, "") gives an empty beans array. Example: list(7,
     * "{\"name\":\"Home\"}") gives an inner object with type 7, count 1, curPage 1, maxPage 3 and
     * city Oslo.
     */
    private static String list(int type, String beans) {
        return "{\"type\":\"list\",\"data\":" + org.json.JSONObject.quote(
                "{\"type\":" + type + ",\"count\":1,\"curPage\":1,\"maxPage\":3,\"city\":\"Oslo\",\"beans\":[" + beans + "]}") + "}";
    }

    @Test
    public void eachPayloadTypeParsesIntoItsViewData() {
        // The three chat kinds carry their text directly in msg. toSys and toSysPart are checked
        // only by their type codes, 2 and 3.
        ChatFromSysViewData chat = (ChatFromSysViewData) ViewFactory.parseData("{\"type\":\"fromSys\",\"msg\":\"Hi\"}");
        assertEquals("Hi", chat.getTextContent());
        assertEquals(2, ViewFactory.parseData("{\"type\":\"toSys\",\"msg\":\"go\"}").getType());
        assertEquals(3, ViewFactory.parseData("{\"type\":\"toSysPart\",\"msg\":\"g\"}").getType());
        // Weather and stock nest their object as a quoted JSON string in data, as list does. The
        // stock's "Volume" key, with a capital V, holds the int 7, which reads back as the long
        // 7L.
        ChatWeatherViewData weather = (ChatWeatherViewData) ViewFactory.parseData("{\"type\":\"weather\",\"data\":"
                + org.json.JSONObject.quote("{\"city\":\"Oslo\",\"date\":\"d\",\"dateOfWeek\":\"Mon\",\"day\":\"1\",\"updateTimeFormat\":\"u\",\"temperature\":\"3\"}") + "}");
        assertEquals("3", weather.getWeather().getTemperature());
        ChatStockViewData stock = (ChatStockViewData) ViewFactory.parseData("{\"type\":\"stock\",\"data\":"
                + org.json.JSONObject.quote("{\"name\":\"Acme\",\"symbol\":\"AC\",\"currentPrice\":\"9\",\"currency\":\"USD\",\"Volume\":7}") + "}");
        assertEquals(7L, stock.getStockData().getVolume());

        // Inner type 8 gives a POI list. The header's city and maxPage reach getTitleInfo() as
        // cityfix and maxPage.
        PoiListViewData poi = (PoiListViewData) ViewFactory.parseData(list(8, "{\"name\":\"Cafe\",\"distance\":2.5}"));
        assertEquals("Cafe", poi.getData().get(0).getName());
        assertEquals("Oslo", poi.getTitleInfo().cityfix);
        assertEquals(3, poi.getTitleInfo().maxPage);
        // The replace inserts listmodel false right after the escaped type 8 inside the quoted
        // data string, so its pattern must match the backslash-escaped text. With that flag the
        // same type 8 parses as MapPoiListViewData instead of PoiListViewData.
        MapPoiListViewData map = (MapPoiListViewData) ViewFactory.parseData(
                list(8, "{\"name\":\"Park\"}").replace("\\\"type\\\":8", "\\\"type\\\":8,\\\"listmodel\\\":false"));
        assertEquals("Park", map.getData().get(0).getName());
        // Inner types 7, 6, 5 and 4 give navigation, call, music and simple lists. For the simple
        // list the bean's title itself becomes the item, a String.
        assertEquals("Home", ((NavListViewData) ViewFactory.parseData(list(7, "{\"name\":\"Home\"}"))).getData().get(0).getName());
        assertEquals("555", ((CallListViewData) ViewFactory.parseData(list(6, "{\"name\":\"Ann\",\"number\":\"555\"}"))).getData().get(0).getNumber());
        assertEquals("Song", ((MusicListViewData) ViewFactory.parseData(list(5, "{\"musicName\":\"Song\",\"artist\":\"A\",\"album\":\"B\"}"))).getData().get(0).getMusicName());
        assertEquals("Next", ((SimpleListViewData) ViewFactory.parseData(list(4, "{\"title\":\"Next\"}"))).getData().get(0));
        // A "data" payload chooses its kind by dataType, and its data is a real JSON array, not a
        // quoted string. dataType 6 gives the help list, and each item's cmd array comes back as
        // cmds.
        HelpListViewData help = (HelpListViewData) ViewFactory.parseData("{\"type\":\"data\",\"dataType\":6,\"data\":[{\"cmd\":[\"play\"],\"scene\":2,\"sceneName\":\"Music\",\"available\":true}]}");
        assertEquals("play", help.getData().get(0).cmds[0]);

        // An unknown top-level type, list type 9 with no beans and data with dataType 5 all give
        // null rather than an exception.
        assertNull(ViewFactory.parseData("{\"type\":\"video\"}"));
        assertNull(ViewFactory.parseData(list(9, "")));
        assertNull(ViewFactory.parseData("{\"type\":\"data\",\"dataType\":5}"));
    }

    /**
     * Renders the chat text into a TextView made from the Robolectric application and stamps the
     * adapter with the data's type code, so the test can read the text back.
     */
    static class ChatView extends IChatFromSysView {
        @Override
        public ViewFactory.ViewAdapter getView(ViewData data) {
            ViewFactory.ViewAdapter adapter = new ViewFactory.ViewAdapter();
            TextView text = new TextView(RuntimeEnvironment.getApplication());
            text.setText(((ChatFromSysViewData) data).getTextContent());
            adapter.setView(text);
            adapter.setType(data.getType());
            return adapter;
        }
    }

    @Test
    public void createViewUsesTheRegisteredViewOfTheType() {
        // Clearing slot 1 first keeps WinLayoutManager's static table from carrying a view over
        // from another test. With that slot empty createView gives null. The test relies on
        // fromSys data having code 1, the slot it fills next.
        WinLayoutManager.setView(1, null);
        assertNull(ViewFactory.createView("{\"type\":\"fromSys\",\"msg\":\"Hi\"}"));
        WinLayoutManager.setView(1, new ChatView());
        ViewFactory.ViewAdapter adapter = ViewFactory.createView("{\"type\":\"fromSys\",\"msg\":\"Hi\"}");
        assertEquals("Hi", ((TextView) adapter.getView()).getText().toString());
        // Nothing is registered under code 2 in this test, so toSys data yields null even though a
        // chat view now exists.
        assertNull(ViewFactory.createView("{\"type\":\"toSys\",\"msg\":\"Hi\"}"));
    }

    /**
     * The empty methods only satisfy INavListView. isSameView needs nothing from this view but its
     * type.
     */
    static class NavView extends INavListView {
        public ViewFactory.ViewAdapter getView(ViewData data) {
            return new ViewFactory.ViewAdapter();
        }

        public void snapPage(boolean isNext) {
        }

        public void updateItemSelect(int index) {
        }

        public void updateProgress(int count, int index) {
        }
    }

    @Test
    public void isSameViewByTypeCodeOrByInterface() {
        // ChatView is accepted by type code and NavView by its list interface, while
        // PoiListViewData against a NavView is refused. The anonymous views built with 1 and with
        // 2 show that the constructor argument sets the code compared against the data's type.
        assertTrue(ViewFactory.isSameView(new ChatFromSysViewData(), new ChatView()));
        assertTrue(ViewFactory.isSameView(new NavListViewData(), new NavView()));
        assertFalse(ViewFactory.isSameView(new PoiListViewData(), new NavView()));
        assertTrue(ViewFactory.isSameView(new ChatFromSysViewData(), new IChatFromSysView(1) {
            public ViewFactory.ViewAdapter getView(ViewData data) {
                return null;
            }
        }));
        assertFalse(ViewFactory.isSameView(new ChatFromSysViewData(), new IChatFromSysView(2) {
            public ViewFactory.ViewAdapter getView(ViewData data) {
                return null;
            }
        }));
    }

    @Test
    public void dialogShowsTheViewOfItsDataAndDismisses() {
        Application app = RuntimeEnvironment.getApplication();
        // The view is built from the data's activate-button text, so the assertion below can find
        // that text inside the dialog.
        MsgDialogBase guide = new IGuideDialog() {
            public ViewFactory.ViewAdapter getView(ViewData data) {
                ViewFactory.ViewAdapter adapter = new ViewFactory.ViewAdapter();
                TextView text = new TextView(app);
                text.setText(((GuideDialogData) data).getActivateBtn());
                adapter.setView(text);
                return adapter;
            }
        };
        // init is called before getDialogType and show; after it the test expects the dialog type
        // 1007.
        guide.init();
        assertEquals(1007, guide.getDialogType());
        GuideDialogData data = new GuideDialogData();
        data.setActivateBtn("Activate");
        Dialog dialog = new Dialog(app);
        // show receives a Dialog that already exists, fills it and shows it. The TextView becomes
        // the first child of android.R.id.content, the frame that setContentView fills.
        guide.show(data, dialog);
        assertTrue(dialog.isShowing());
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        assertEquals("Activate", ((TextView) content.getChildAt(0)).getText().toString());
        // dismiss takes no dialog, so MsgDialogBase must keep the one passed to show.
        guide.dismiss();
        assertFalse(dialog.isShowing());
    }
}
