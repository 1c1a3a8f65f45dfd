package com.Evtator.iDR220SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.pelderex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reader's jobs against the device stand-in in stubs/, with a card folder made by each test. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final int OK = 0x90, FAIL = 0x80;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Reader reader = new Reader();
    private File card;

    @Before
    public void open() throws IOException {
        card = tmp.newFolder("card");
        assertEquals(0, reader.openDevice(card.getPath()));
    }

    @After
    public void close() {
        assertEquals(0, reader.closeDevice());
    }

    private void put(String name, byte[] data) throws IOException {
        Files.write(new File(card, name).toPath(), data);
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN);
    }

    private static byte[] text(String s, int chars) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < chars) b.append(' ');
        return b.toString().getBytes(StandardCharsets.UTF_16LE);
    }

    /** The 220 text bytes of a card; trimmed fields get trailing spaces. */
    private static byte[] baseText(String name, String gender, String nation, String address) {
        return buffer(220).put(text(name, 15)).put(text(gender, 1)).put(text(nation, 2))
                .put(text("19900101", 8)).put(text(address, 35)).put(text("11010119900101123X", 18))
                .put(text("北京市公安局", 15)).put(text("20200101", 8)).put(text("20400101", 8)).array();
    }

    private void putBaseMsg(byte[] text, int mlen, int plen) throws IOException {
        put("TypeBReadBaseMsg", buffer(4 + text.length + 1024).putShort((short) mlen)
                .putShort((short) plen).put(text).put(new byte[1024]).array());
    }

    private void assertFields(Reader.SecondIDInfo info, String name, String gender, String folk,
            String address) {
        assertEquals(name, info.name);
        assertEquals(gender, info.gender);
        assertEquals(folk, info.folk);
        assertEquals("19900101", info.birthday);
        assertEquals(address, info.address);
        assertEquals("11010119900101123X", info.id);
        assertEquals("北京市公安局", info.agency);
        assertEquals("20200101", info.expireStart);
        assertEquals("20400101", info.expireEnd);
        assertEquals(102, info.photo.getWidth());
        assertEquals(126, info.photo.getHeight());
    }

    @Test
    public void openAndClose() {
        assertEquals(FAIL, reader.openDevice(new File(card, "none").getPath()));
        assertEquals(0, reader.openDevice(card.getPath()));
        assertEquals(0, reader.closeDevice());
        assertEquals(FAIL, reader.findIDCard(new byte[8]));
        assertEquals(FAIL, reader.typeABeepLed((byte) 1, (byte) 1));
    }

    @Test
    public void samStatusAndId() throws IOException {
        Reader.SamIDInfo sam = reader.new SamIDInfo();
        assertEquals(FAIL, reader.GetSamStaus());
        assertEquals(FAIL, reader.GetSamId(sam));
        put("TypeBGetSAMID", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 5)
                .putShort((short) 1).putInt(123).putInt(0xF0000000).putInt(7).array());
        assertEquals(OK, reader.GetSamStaus());
        assertEquals(0, reader.GetSamId(sam));
        assertEquals("05.01-00000123-4026531840-0000000007", sam.samID);
    }

    @Test
    public void idCardFindSelectAndNumbers() throws IOException {
        byte[][] in = {{1, 2}, {3, 4}, {5, 6}, {7, 8}};
        String[] files = {"TypeBFindCard", "TypeBSelectCard", "TypeBReadCardNo", "getIDCardCID"};
        for (int i = 0; i < 4; i++) put(files[i], in[i]);
        byte[][] out = new byte[4][2];
        assertEquals(OK, reader.findIDCard(out[0]));
        assertEquals(OK, reader.selectIDCard(out[1]));
        assertEquals(OK, reader.readCardNo(out[2]));
        assertEquals(OK, reader.getIDCardCardID(out[3]));
        assertArrayEquals(in, out);
    }

    @Test
    public void typeACard() throws IOException {
        put("TypeASearch", new byte[] {4, 0});
        put("TypeAReadCID", new byte[] {9, 8, 7, 6});
        byte[] blocks = new byte[8 * 16];
        byte[] keyA = {1, 2, 3, 4, 5, 6}, keyB = {11, 12, 13, 14, 15, 16};
        System.arraycopy(keyA, 0, blocks, 7 * 16, 6);
        System.arraycopy(keyB, 0, blocks, 7 * 16 + 10, 6);
        put("TypeABlocks", blocks);
        byte[] type = new byte[2], snr = new byte[4];
        assertEquals(0, reader.typeASearch(type));
        assertArrayEquals(new byte[] {4, 0}, type);
        assertEquals(0, reader.typeAReadCID(snr));
        assertArrayEquals(new byte[] {9, 8, 7, 6}, snr);

        assertEquals(0, reader.typeAAuth((byte) 1, (byte) 0, (byte) 0, keyA, snr));
        assertEquals(0, reader.typeAAuth((byte) 1, (byte) 1, (byte) 0, keyB, snr));
        assertEquals(FAIL, reader.typeAAuth((byte) 1, (byte) 0, (byte) 0, new byte[6], snr));

        byte[] data = new byte[16], read = new byte[16];
        Arrays.fill(data, (byte) 0x5A);
        assertEquals(0, reader.typeAWriteBlock((byte) 4, (byte) 0, data));
        assertEquals(0, reader.typeAReadBlock((byte) 4, (byte) 0, read));
        assertArrayEquals(data, read);
        data[0] = 1;
        assertEquals(0, reader.typeAWriteBlockEncy((byte) 5, (byte) 0, (byte) 0, data, snr));
        assertEquals(0, reader.typeAReadBlockEncy((byte) 5, (byte) 0, (byte) 0, read, snr));
        assertArrayEquals(data, read);
        assertEquals(FAIL, reader.typeAReadBlock((byte) 8, (byte) 0, read));
        assertEquals(0, reader.typeABeepLed((byte) 2, (byte) 3));
    }

    @Test
    public void utils() {
        Bitmap photo = Utils.decodeWlt(new byte[] {1, 2, 3});
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        assertNull(Utils.decodeWlt(new byte[0]));
        assertEquals("abc", Utils.clearNeedlessChar(" a\u3000b\tc\u0000de"));
        assertEquals(1, Utils.getJNIVersion());
    }

    @Test
    public void readBaseMsg() throws IOException {
        Reader.SecondIDInfo info = reader.new SecondIDInfo();
        assertEquals(FAIL, reader.ReadBaseMsg(info));
        putBaseMsg(baseText("张三", "1", "01", "北京市东城区"), 220, 1024);
        assertEquals(0, reader.ReadBaseMsg(info));
        assertFields(info, "张三", "男", "汉", "北京市东城区");
        putBaseMsg(baseText("李四", "2", "00", "上海市"), 220, 1024);
        assertEquals(0, reader.ReadBaseMsg(info));
        assertFields(info, "李四", "女", "其他", "上海市");

        putBaseMsg(baseText("李四", "2", "00", "上海市"), 200, 1024);
        assertEquals(-1, reader.ReadBaseMsg(info));
        putBaseMsg(baseText("李四", "2", "00", "上海市"), 220, 1100);
        assertEquals(-1, reader.ReadBaseMsg(info));
    }

    @Test
    public void readBaseFPMsg() throws IOException {
        byte[] fp = new byte[512];
        Arrays.fill(fp, (byte) 7);
        put("TypeBReadBaseFPMsg", buffer(6 + 220 + 1024 + 512).putShort((short) 220)
                .putShort((short) 1024).putShort((short) 512)
                .put(baseText("王五", "1", "97", "广州市")).put(new byte[1024]).put(fp).array());
        Reader.SecondIDInfo info = reader.new SecondIDInfo();
        byte[] small = new byte[511];
        assertEquals(-1, reader.ReadBaseFPMsg(info, small));
        assertNull(info.name);
        assertArrayEquals(new byte[511], small);

        byte[] out = new byte[600];
        assertEquals(0, reader.ReadBaseFPMsg(info, out));
        assertFields(info, "王五", "男", "穿青人", "广州市");
        assertEquals(512, info.fingerPrint);
        assertArrayEquals(fp, Arrays.copyOf(out, 512));
    }

    @Test
    public void getNewAppMsg() throws IOException {
        put("TypeBReadNewAppMsg", buffer(2 + 140).putShort((short) 144)
                .put(text("深圳市南山区", 35)).put(text("深圳市福田区", 35)).array());
        Reader.MoreAddrInfo addr = reader.new MoreAddrInfo();
        addr.addr2 = "earlier";
        assertEquals(2, reader.GetNewAppMsg(addr));
        assertEquals("深圳市南山区", addr.addr0);
        assertEquals("深圳市福田区", addr.addr1);
        assertEquals("earlier", addr.addr2);
        assertNull(addr.addr3);
    }
}
