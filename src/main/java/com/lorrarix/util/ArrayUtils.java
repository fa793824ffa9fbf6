/*
 * Static helpers for arrays and string collections: dedupe, search, merge, append, remove, random
 * picks, set-like comparison and pairwise string joining. Array-building methods create their
 * result with Array.newInstance from the input's runtime component type, so a String[] in gives a
 * String[] out rather than an Object[]. Some methods hand an input straight back instead of
 * building a new value: removeElement with a bad index, combineStr when one side is empty, and
 * replace when there is nothing to do.
 */
package com.lorrarix.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
public class ArrayUtils {

    /**
     * 删除数组中重复的元素
     */
    public static String[] deleteDuplicate(String[] strs) {
        if (null == strs) {
            return new String[0];
        }
        // Order is not kept, since the HashSet decides the output order; for example {"b","a","b"}
        // can come back as {"a","b"}.
        Set<String> names = new HashSet<>(Arrays.asList(strs));
        String[] result = names.toArray(new String[names.size()]);
        return result;
    }


    /**
     * 判断字符串列表是否为空
     */
    public static boolean isEmptyArray(Collection<String> contains) {
        // True for null, empty, or a collection holding only null or "" strings; a single
        // non-empty string makes it false.
        if (contains != null && !contains.isEmpty()) {
            for (String keyword : contains) {
                if (!TextUtils.isEmpty(keyword)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 替换数组中的字符串
     */
    public static String[] replace(String[] keywords, String oldprefix, String newprefix) {
        Collection<String> strings = replace(Arrays.asList(keywords), oldprefix, newprefix);
        return strings.toArray(new String[0]);
    }

    /**
     * 替换集合中的字符串
     */
    public static Collection<String> replace(Collection<String> keywords, String oldprefix, String newprefix) {
        // With an empty prefix, an empty replacement or a null collection the input itself comes
        // back unchanged, so an empty newprefix cannot be used to delete text.
        if (TextUtils.isEmpty(oldprefix) || keywords == null || TextUtils.isEmpty(newprefix)) {
            return keywords;
        }
        Collection<String> collections = new ArrayList<>();
        for (String keyword : keywords) {
            // replaceAll treats oldprefix as a regular expression and replaces every match, not
            // only a leading one; a null element throws.
            collections.add(keyword.replaceAll(oldprefix, newprefix));
        }
        return collections;
    }

    /**
     * 合并数组
     *
     * @return 合并后的数组
     */
    public static <T> T[] mergeArray(T[] arr1, T[] arr2) {
        // Component types must match exactly, so a String[] with an Object[] gives null rather
        // than a merged array.
        if (arr1.getClass().getComponentType() == arr2.getClass().getComponentType()) {
            T[] arr3 = (T[]) Array.newInstance(arr1.getClass().getComponentType(), arr1.length + arr2.length);
            System.arraycopy(arr1, 0, arr3, 0, arr1.length);
            System.arraycopy(arr2, 0, arr3, arr1.length, arr2.length);
            return arr3;
        } else {
            return null;
        }
    }

    /**
     * 添加一个元素到数组中
     */
    public static <T> T[] addElement(T[] arr, T element) {
        // The new array is one longer and the element goes at the end, e.g. [a,b] plus c gives
        // [a,b,c].
        T[] newArr = (T[]) Array.newInstance(arr.getClass().getComponentType(), arr.length + 1);
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        newArr[newArr.length - 1] = element;
        return newArr;
    }
    /**
     * 删除一个元素
     */
    public static <T> T[] removeElement(T[] arr,int index){
        if(index >= arr.length){
            LogUtil.loge("index out of range");
            return arr;
        }else if(index < 0){
            LogUtil.loge("index less than 0");
            return arr;
        }else{
            // Copies the part before index, then shifts the rest down by one: removing index 1
            // from [a,b,c] copies [a] then [c], giving [a,c].
            T[] newArr = (T[]) Array.newInstance(arr.getClass().getComponentType(), arr.length - 1);
            System.arraycopy(arr, 0, newArr, 0, index);
            System.arraycopy(arr,index+1,newArr,index,arr.length-index-1);
            return newArr;
        }
    }

    /**
     * 数组中是否包含这个元素
     */
    public static <T> boolean containElement(T[] arr, T element) {
        // For a null or empty array the answer is true only when the element searched for is null.
        if (arr == null || arr.length <= 0) {
            return element == null;
        } else {
            int idx = getIndex(arr, element);
            return (idx >= 0 && idx < arr.length);
        }
    }

    /**
     * 不区分大小写
     */
    public static boolean containElementIgnoreCase(String[] list, String element) {
        return containElementIgnoreCase(Arrays.asList(list), element);
    }

    /**
     * 集合中是否包含这个元素（不区分大小写）
     */
    public static boolean containElementIgnoreCase(List<String> list, String element) {
        if (list == null || list.size() <= 0) {
            return element == null;
        } else {
            for (String ele : list) {
                if (ele == null && element == null) {
                    return true;
                }
                if (ele != null && element != null) {
                    if (ele.equalsIgnoreCase(element)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * subArr是arr的子集
     */
    public static <T> boolean isSubArr(T[] arr, T[] subArr) {
        // An empty subArr counts as contained in any array, including an empty one.
        if (isEmpty(arr) && isEmpty(subArr)) {
            return true;
        }
        if (isEmpty(subArr)) {
            return true;
        }
        if (isEmpty(arr)) {
            return false;
        }
        // containsAll ignores counts, so [a] is treated as containing [a,a].
        return new ArrayList<>(Arrays.asList(arr)).containsAll(new ArrayList<>(Arrays.asList(subArr)));
    }

    /**
     * 获取这个元素索引，如果没有则返回-1
     */
    public static <T> int getIndex(T[] arr, T element) {
        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                if (element == null) {
                    if (arr[i] == null) {
                        return i;
                    }
                } else {
                    if (element.equals(arr[i])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 随机获取固定数量的元素
     */
    @SuppressWarnings("unchecked")
	public static <T> T[] getRandomElements(T[] arr, int count) {
        // a null array has no element type to make an empty one of, so null comes back
        if (arr == null) {
            return null;
        }
        if (arr.length == 0) {
            return (T[]) Array.newInstance(arr.getClass().getComponentType(), 0);
        }
        // count is capped at the array length, so asking for 5 from 3 elements gives all 3 in
        // random order.
        count = Math.min(count, arr.length);
        T[] ret = (T[]) Array.newInstance(arr.getClass().getComponentType(), count);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            list.add(i);
        }
        for (int i = 0; i < ret.length; i++) {
            // Each pick removes its index from the pool, so no element is chosen twice: with 4
            // indices and count 2, the first pick is among 4 and the second among the remaining 3.
            int nextRand = list.remove(new Random().nextInt(list.size()));
            ret[i] = arr[nextRand];
        }
        return ret;
    }

    /**
     * 随机返回一个
     */
    public static <T> T getRandomElement(T[] arr) {
        return arr[new Random().nextInt(arr.length)];
    }

    public static <T> T getRandomElement(List<T> arr) {
        if (arr == null || arr.isEmpty()) {
            return null;
        }
        return arr.get(new Random().nextInt(arr.size()));
    }

    /**
     * 判空
     */
    public static <T> boolean isEmpty(T[] args) {
        return args == null || args.length == 0;
    }

    /**
     * 判断两个列表的元素是否相同
     */
    public static <T> boolean equals(List<T> a, List<T> b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        // After the size check it compares contents as sets, so counts of duplicates are not
        // compared: [a,a,b] and [a,b,b] are equal.
        if (a.size() != b.size())
            return false;
        else
            return a.containsAll(b) && b.containsAll(a);
    }


    /**
     * 两个String数组 做笛卡尔积
     */
    public static String[] combineStr(String[] a, String[] b) {
        LogUtil.d("ArrayUtils","combineStr: "+Build.VERSION.SDK_INT);
        // When one side is empty the other array itself is returned, uncombined.
        if (isEmpty(a)) {
            return b;
        }
        if (isEmpty(b)) {
            return a;
        }
        List<String> res = new ArrayList<>(a.length * b.length);
        // Both branches give the same result: each element of a, trimmed, is joined with a space
        // to each element of b, in a-major order, e.g. ["x ","y"] and ["1","2"] give ["x 1","x
        // 2","y 1","y 2"].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (String i : a) {
                res.addAll(Arrays.stream(b).map(it -> joinWithSpace(i, it)).collect(Collectors.toList()));
            }
        } else {
            for (String i : a) {
                for (String j : b) {
                    res.add(i.trim() + " " + j);
                }
            }
        }

        return res.toArray(new String[0]);
    }

    private static String joinWithSpace(String a, String b) {
        return a.trim() + " " + b;
    }

    /**
     * Null or empty inputs are skipped, the element type comes from the first non-empty array, and
     * null is returned when there is no element at all.
     */
    public static <T> T[] addArr(T[]... arr) {
        if (isEmpty(arr)) {
            return null;
        }

        Class<?> cls = null;
        int len = 0;
        for (T[] items : arr) {
            if (isEmpty(items)) {
                continue;
            }

            if (null == cls) {
                cls = items.getClass().getComponentType();
            }

            len += items.length;
        }

        if (null == cls || len == 0) {
            return null;
        }

        T[] ret = (T[]) Array.newInstance(cls, len);
        int curPos = 0;
        for (T[] items : arr) {
            if (isEmpty(items)) {
                continue;
            }
            System.arraycopy(items, 0, ret, curPos, items.length);
            curPos += items.length;
        }
        return ret;
    }
}
