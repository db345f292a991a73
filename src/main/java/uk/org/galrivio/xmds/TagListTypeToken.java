package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

// Тип списка тегов для десериализации из JSON
class TagListTypeToken extends TypeToken<ArrayList<NameValuePair>> {}
